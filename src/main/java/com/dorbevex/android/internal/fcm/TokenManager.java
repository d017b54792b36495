package com.dorbevex.android.internal.fcm;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Date;

/**
 * The TokenManager add methods to manage the Firebase Token
 */
public class TokenManager {
    /**
     * Read on every call to retrieveCurrentToken and shared by all instances; when false,
     * retrieval returns false without contacting Firebase.
     */
    public static boolean firebaseTokenRetrievingEnabled = true;

    /**
     * Logging facility.
     */
    private final Ln logger = new Ln(getClass());

    private final Context context;

    private final RequestManager requestManager;

    /** This boolean is used to know if a token request is needed */
    private boolean mCurrentOptInStatus;

    /** This String is used to know if a token request is needed */
    private String mCurrentToken;

    /** This Date is used to know if a token request is needed */
    private Date mTokenSentDate;

    public TokenManager(@NonNull final Context context, @NonNull final RequestManager requestManager) {
        this.context = context;
        this.requestManager = requestManager;
        // Stores the opt-in status at creation so that isTokenRequestNeeded can detect a later
        // change and the token is sent with the status in force.
        this.mCurrentOptInStatus = Configuration.getPushAuthorization();

        Log.d(TokenManager.class.getName(), "firebaseTokenRetrievingEnabled : " + firebaseTokenRetrievingEnabled);
    }

    /**
     * @return Returns true if the Firebase instance can be obtained, false otherwise.
     */
    private boolean isFirebaseImplemented() {
        return getFirebaseInstanceId() != null;
    }

    /**
     * @return The Firebase instance is it's implemented, null otherwise.
     */
    @Nullable private FirebaseInstanceId getFirebaseInstanceId() {
        FirebaseInstanceId res = null;
        // FirebaseInstanceId.getInstance throws IllegalStateException when Firebase has not been
        // initialized; that case is reported as null instead of propagating.
        try {
            res = FirebaseInstanceId.getInstance();
        } catch (IllegalStateException e) {
            logger.d("Firebase not initialized. No push notification system will be used.");
        }
        return res;
    }

    /**
     * Retrieve current token from Firebase.
     * The received token will be registered in the {@link RequestWorkerQueue} passed in parameters.
     */
    public synchronized boolean retrieveCurrentToken(@NonNull final RequestWorkerQueue requestWorkerQueue) {
        // A true result only means a retrieval was started; the token arrives later in the
        // callback below.
        boolean res = firebaseTokenRetrievingEnabled && isFirebaseImplemented();

        if (res) {
            if (ApiVersionChecker.checkPlayServices(context)) {
                // The callback runs after this method has returned and outside its synchronized
                // block; only a successful task updates mCurrentToken and queues its registration.
                FirebaseInstanceId.getInstance().getInstanceId().continueWith(new Continuation<InstanceIdResult, Object>() {
                    @Override
                    public Object then(@NonNull Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            mCurrentToken = task.getResult().getToken();
                            requestWorkerQueue.registerPushTokenInBackground(mCurrentToken);
                        } else {
                            logger.e("Failed to retrieve current Firebase token : " + task.getException().getMessage());
                        }
                        return null;
                    }
                });
            } else {
                logger.e("Failed to retrieve current Firebase token : Google Play Services not available.");
                // Firebase is present but Play Services are not, so no retrieval was started.
                res = false;
            }
        }
        return res;
    }

    /**
     * Sends the Push token to the server
     *
     * @param token Token retrieved from FCM, can be null to send the current token
     * @return false if there is no token or the request failed.
     */
    public boolean sendTokenRequest(@Nullable String token) {
        // A null argument keeps the last known token, so callers can resend it without holding it
        // themselves.
        if (token != null) {
            mCurrentToken = token;
        }
        if (mCurrentToken == null) {
            return false;
        }
        boolean result = requestManager.sendNotificationToken(mCurrentToken, mCurrentOptInStatus);
        // Only a successful send records the date, so after a failure isTokenRequestNeeded keeps
        // returning true.
        if (result) {
            mTokenSentDate = new Date();
        }

        return result;
    }

    /** A token request is needed if a token exists and was not sent since the last opt-in status change */
    public boolean isTokenRequestNeeded() {
        final boolean newOptInStatus = Configuration.getPushAuthorization();
        // An opt-in change clears the sent date so the same token is sent again with the new
        // status.
        if (mCurrentOptInStatus != newOptInStatus) {
            mCurrentOptInStatus = newOptInStatus;
            mTokenSentDate = null;
        }
        return mTokenSentDate == null && mCurrentToken != null;
    }
}
