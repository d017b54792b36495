/*
 * Represents one session log entry, whether created in code, read from a database row, or passed
 * through a Parcel. The create overloads turn the different forms of details into a Details object
 * and trim the name. Reading a row and reading a parcel both map the type's ordinal back through
 * Type.fromOrdinal, so an unknown value gives a null type that isValid rejects. The is...
 * predicates recognise particular SDK logs by matching both type and exact name.
 */
package com.dorbevex.android.internal.logger;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorbevex.android.EventNameValidator;
import com.dorbevex.android.internal.utils.DateUtils;

import org.json.JSONObject;

import java.util.Date;
import java.util.Map;

/**
 * One log of a session: an event of the app (custom or error) or of the SDK (automatic or
 * system), with its date, details and the user id at the time. Stored in the logs table, the type
 * by its ordinal.
 */
public class Log implements Parcelable {

    /**
     * The longest name kept, in bytes; a longer one is truncated.
     */
    static final int MAX_NAME_LENGTH = 250;

    /**
     * Stored rows and parcels keep a type as its ordinal. Reordering or inserting constants would
     * change the meaning of logs that are already stored.
     */
    public enum Type {
        CUSTOM,
        ERROR,
        AUTOMATIC,
        SYSTEM;

        /**
         * Any ordinal outside the range gives null rather than throwing. For example, the -1 that
         * writeToParcel writes for a missing type, or 4, both give null.
         */
        @Nullable
        public static Type fromOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
        }
    }

    /**
     * This is 0 for a log built by create, which has not yet been stored. It holds the row's _id
     * for a log read from the logs table.
     */
    private long databaseId;
    private final Type logType;
    @Nullable
    private final String name;
    private final Date date;
    private final long sessionLocalId;
    @NonNull
    private final Details details;
    @Nullable
    private final String userId;
    /**
     * New logs start unsent. A row is marked sent only when its log_sent column is exactly 1.
     */
    private boolean sent;

    private Log(long databaseId, Type logType, String name, Date date, long sessionLocalId,
                @NonNull Details details, String userId, boolean sent) {
        this.databaseId = databaseId;
        this.logType = logType;
        this.name = name;
        this.date = date;
        this.sessionLocalId = sessionLocalId;
        this.details = details;
        this.userId = userId;
        this.sent = sent;
    }

    /**
     * The name goes through EventNameValidator with the 250 limit, so a name that is too long is
     * cut before it is stored.
     */
    private static Log create(Session session, Type type, Date date, String identifier, Details details, String userId) {
        return new Log(0, type, EventNameValidator.validateEventName(MAX_NAME_LENGTH, identifier), date,
                session.getLocalId(), details, userId, false);
    }

    public static Log create(@NonNull Session session, @NonNull Type type, @NonNull Date date, String identifier, String userId) {
        return create(session, type, date, identifier, Details.create(), userId);
    }

    public static Log create(@NonNull Session session, @NonNull Type type, @NonNull Date date, String identifier,
                             @Nullable JSONObject details, String userId) {
        // A null JSON object becomes empty details, the same as the overload without details.
        return create(session, type, date, identifier, details == null ? Details.create() : Details.create(details), userId);
    }

    @SuppressWarnings("unchecked")
    public static Log create(@NonNull Session session, @NonNull Type type, @NonNull Date date, String identifier,
                             @Nullable Map details, String userId) {
        // The raw Map is cast unchecked, so its keys are assumed to be strings.
        return create(session, type, date, identifier, Details.create((Map<String, Object>) details), userId);
    }

    public static Log create(@NonNull Session session, @NonNull Type type, @NonNull Date date, String identifier,
                             @Nullable String details, String userId) {
        return create(session, type, date, identifier, details == null ? Details.create() : Details.create(details), userId);
    }

    /**
     * A log read from a row of the logs table.
     */
    public static Log create(@NonNull Cursor cursor) {
        // The query must select every one of these columns. log_date is read as epoch
        // milliseconds, and any log_sent value other than 1 reads as false.
        return new Log(cursor.getLong(cursor.getColumnIndex("_id")),
                Type.fromOrdinal(cursor.getInt(cursor.getColumnIndex("log_type"))),
                cursor.getString(cursor.getColumnIndex("log_name")),
                new Date(cursor.getLong(cursor.getColumnIndex("log_date"))),
                cursor.getLong(cursor.getColumnIndex("session_local_id")),
                Details.unserialize(cursor.getString(cursor.getColumnIndex("log_details"))),
                cursor.getString(cursor.getColumnIndex("log_user_id")),
                cursor.getInt(cursor.getColumnIndex("log_sent")) == 1);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other would misread every later field.
     */
    protected Log(Parcel in) {
        databaseId = in.readLong();
        logType = Type.fromOrdinal(in.readInt());
        name = in.readString();
        date = new Date(in.readLong());
        sessionLocalId = in.readLong();
        details = new Details(in);
        userId = in.readString();
        sent = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(databaseId);
        // A null type is written as -1, which fromOrdinal turns back into null when read.
        dest.writeInt(logType == null ? -1 : logType.ordinal());
        dest.writeString(name);
        dest.writeLong(date.getTime());
        dest.writeLong(sessionLocalId);
        details.writeToParcel(dest, flags);
        dest.writeString(userId);
        dest.writeInt(sent ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Log> CREATOR = new Creator<Log>() {
        @Override
        public Log createFromParcel(Parcel in) {
            return new Log(in);
        }

        @Override
        public Log[] newArray(int size) {
            return new Log[size];
        }
    };

    /**
     * A log is kept only with a name, a type and a date.
     */
    public boolean isValid() {
        // A log whose stored type ordinal was out of range, or whose name is null, fails this
        // check.
        return name != null && logType != null && date != null;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public Type getLogType() {
        return logType;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public long getSessionLocalId() {
        return sessionLocalId;
    }

    @NonNull
    public Details getDetails() {
        return details;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    public boolean isSent() {
        return sent;
    }

    /**
     * The size of the log as the byte_size column counts it: the digits of the type's ordinal,
     * the formatted date, the name, the details' characters and the user id.
     */
    public int getNumberOfCharacters() {
        String formattedDate = DateUtils.convertDateTimeToString(date);
        // This counts characters, not bytes. For example, a SYSTEM log named FALogNameStartSession
        // with no user id counts 1 for ordinal 3, plus 21 for the name, plus the lengths of the
        // formatted date and the details.
        return (logType == null ? 0 : String.valueOf(logType.ordinal()).length())
                + (formattedDate == null ? 0 : formattedDate.length())
                + (name == null ? 0 : name.length())
                + details.charactersLength()
                + (userId == null ? 0 : userId.length());
    }

    public boolean isAutomatic() {
        return logType == Type.AUTOMATIC;
    }

    /**
     * The literal is compared against the field, so a log with a null name simply gives false.
     */
    private boolean isSystemLog(String logName) {
        return logType == Type.SYSTEM && logName.equals(name);
    }

    private boolean isAutomaticLog(String logName) {
        return logType == Type.AUTOMATIC && logName.equals(name);
    }

    /**
     * Session start and end, and opt-out, are recognised only as SYSTEM logs with these exact
     * names. An AUTOMATIC log with the same name does not match.
     */
    public boolean isStartSession() {
        return isSystemLog("FALogNameStartSession");
    }

    public boolean isEndSession() {
        return isSystemLog("FALogNameEndSession");
    }

    public boolean isUserOptedOut() {
        return isSystemLog("FALogNameUserOptedOut");
    }

    /**
     * The area and campaign-receipt checks match only AUTOMATIC logs.
     */
    public boolean isUserEnteredArea() {
        return isAutomaticLog("FALogNameUserEnteredArea");
    }

    public boolean isUserExitedArea() {
        return isAutomaticLog("FALogNameUserExitedArea");
    }

    public boolean isDidReceiveTheCampaign() {
        return isAutomaticLog("FALogNameDidReceiveTheCampaign");
    }

    @Override
    public String toString() {
        return "Log{type=" + logType + ", name=" + name + ", date=" + date + ", session=" + sessionLocalId
                + ", details=" + details + ", userId=" + userId + ", sent=" + sent + "}";
    }
}
