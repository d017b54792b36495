/*
 * Carries one GDPR request, its user, date, token and kind, as an immutable value that the Android
 * Parcelable machinery can pass between components. Writing and reading both handle the four
 * fields in the same order and keep the kind as its constant name.
 */
package com.dorbevex.android.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * A user's GDPR request: access to the data collected, or their erasure. Kept in the database
 * until the backend accepts it; the token identifies it.
 */
public class GDPR implements Parcelable {

    public enum TYPE {
        ACCESS_DATA,
        DELETE_DATA
    }

    private final String userId;
    private final String date;
    private final String token;
    @NonNull
    private final TYPE typeOfRequests;

    public GDPR(String userId, String date, String token, @NonNull TYPE typeOfRequests) {
        this.userId = userId;
        this.date = date;
        this.token = token;
        this.typeOfRequests = typeOfRequests;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; TYPE.valueOf throws if the stored
     * name matches no constant, so both sides need the same enum.
     */
    protected GDPR(Parcel in) {
        userId = in.readString();
        date = in.readString();
        token = in.readString();
        typeOfRequests = TYPE.valueOf(in.readString());
    }

    public String getUserId() {
        return userId;
    }

    public String getDate() {
        return date;
    }

    public String getToken() {
        return token;
    }

    @NonNull
    public TYPE getTypeOfRequests() {
        return typeOfRequests;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(date);
        dest.writeString(token);
        // The constant's name is written instead of its ordinal, so reordering TYPE does not
        // change which kind a parcel reads back as.
        dest.writeString(typeOfRequests.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GDPR> CREATOR = new Creator<GDPR>() {
        @Override
        public GDPR createFromParcel(Parcel in) {
            return new GDPR(in);
        }

        @Override
        public GDPR[] newArray(int size) {
            return new GDPR[size];
        }
    };
}
