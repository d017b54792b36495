/*
 * Holds one app session: a local id taken from the current time in milliseconds, which also sets
 * the start date, plus a snapshot of app and device configuration, an open or closed flag, an
 * optional session id, an end date and the attached logs. Sessions are built fresh from
 * Configuration, from a database Cursor row, or from a Parcel; writeToParcel writes fields in the
 * exact order the Parcel constructor reads them. save inserts the row into "sessions", and
 * updateEndDate derives the end date from the logs. equals compares every field except the logger.
 */
package com.dorbevex.android.internal.logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class Session implements Parcelable {

    /**
     * Each instance has its own logger, which is excluded from parceling and from equals.
     */
    private final Ln logger;
    /**
     * Session id. It is {@code null} after object construction.
     */
    private String sessionId;
    /**
     * Closed Flag, defines if a Session has been closed.
     */
    private boolean closed;
    /**
     * 0 for a session built from configuration, the row's _id for one read from a Cursor.
     */
    private final long databaseId;
    /**
     * The session's creation time in milliseconds, stored as session_local_id and used by
     * LogWorkerQueue to fetch the session and its logs.
     */
    private final long localId;
    private final Date startDate;
    /**
     * Stays null until updateEndDate runs or a Parcel supplies it.
     */
    @Nullable
    private Date endDate;
    /**
     * Null after the configuration and Cursor constructors until setLogs is called; the Parcel
     * constructor always creates a list.
     */
    private List<Log> logs;
    @Nullable
    private final String appVersion;
    /**
     * Comes from the maxBackgroundTimeSession argument, not from Configuration.
     */
    private final int sessionTimeOut;
    private final int buildNumber;
    private final String osVersion;
    private final String languageCode;
    @Nullable
    private final String countryCode;
    private final int timeZoneOffset;
    private final String timeZoneName;
    private final String sdkVersion;
    private final int mobileCountryCode;
    private final int mobileNetworkCode;

    public Session(final int maxBackgroundTimeSession) {
        logger = new Ln(getClass());
        sessionId = null;
        closed = false;
        databaseId = 0;
        // localId and startDate share one timestamp, so a session's id equals its start time in
        // milliseconds.
        localId = TimeUtils.getCurrentTimeMillis();
        startDate = new Date(localId);
        appVersion = Configuration.getBundleVersionName();

        sessionTimeOut = maxBackgroundTimeSession;
        buildNumber = Configuration.getBuildNumber();
        osVersion = Configuration.getOs();
        languageCode = Configuration.getLang();
        countryCode = Configuration.getCountryCode();
        timeZoneOffset = Configuration.getTimezoneOffset();
        timeZoneName = Configuration.getTimeZoneName();
        sdkVersion = NorleNor.getSDKVersion();
        mobileCountryCode = Configuration.getMcc();
        mobileNetworkCode = Configuration.getMnc();
    }

    /**
     * Only the listed columns are read, so endDate and logs stay null for sessions loaded this
     * way.
     */
    public Session(final Cursor cursor) {
        logger = new Ln(getClass());
        sessionId = null;
        closed = false;
        databaseId = cursor.getLong(cursor.getColumnIndex("_id"));
        localId = cursor.getLong(cursor.getColumnIndex("session_local_id"));
        sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
        startDate = new Date(cursor.getLong(cursor.getColumnIndex("start_date")));
        closed = cursor.getInt(cursor.getColumnIndex("closed")) > 0;
        appVersion = cursor.getString(cursor.getColumnIndex("appVersion"));
        sessionTimeOut = cursor.getInt(cursor.getColumnIndex("sessionTimeOut"));
        buildNumber = cursor.getInt(cursor.getColumnIndex("buildNumber"));
        osVersion = cursor.getString(cursor.getColumnIndex("osVersion"));
        languageCode = cursor.getString(cursor.getColumnIndex("languageCode"));
        countryCode = cursor.getString(cursor.getColumnIndex("countryCode"));
        timeZoneOffset = cursor.getInt(cursor.getColumnIndex("timeZoneOffset"));
        timeZoneName = cursor.getString(cursor.getColumnIndex("timeZoneName"));
        sdkVersion = cursor.getString(cursor.getColumnIndex("sdkVersion"));
        mobileCountryCode = cursor.getInt(cursor.getColumnIndex("mobileCountryCode"));
        mobileNetworkCode = cursor.getInt(cursor.getColumnIndex("mobileNetworkCode"));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored in the other.
     */
    public Session(final Parcel in) {
        logger = new Ln(getClass());
        sessionId = null;
        closed = false;
        databaseId = in.readLong();
        localId = in.readLong();
        sessionId = in.readString();
        startDate = new Date(in.readLong());
        // A flag byte of 1 means no end date was written; 0 means a long timestamp follows.
        endDate = (in.readByte() == 1) ? null : new Date(in.readLong());
        closed = in.readInt() == 1;
        logs = new ArrayList<>();
        // The list is created just before this read, so logs is non-null after unparceling.
        in.readList(logs, Log.class.getClassLoader());
        appVersion = in.readString();
        sessionTimeOut = in.readInt();
        buildNumber = in.readInt();
        osVersion = in.readString();
        languageCode = in.readString();
        countryCode = in.readString();
        timeZoneOffset = in.readInt();
        timeZoneName = in.readString();
        sdkVersion = in.readString();
        mobileCountryCode = in.readInt();
        mobileNetworkCode = in.readInt();
    }

    /**
     * Lets Bundle.getParcelable rebuild Session objects, as LogWorkerQueue does for its "Session"
     * key.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Session createFromParcel(final Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(final int size) {
            return new Session[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(databaseId);
        dest.writeLong(localId);
        dest.writeString(sessionId);
        dest.writeLong(startDate.getTime());
        // The flag byte is written before the optional timestamp, so the reader knows whether to
        // consume a long.
        dest.writeByte((byte) (endDate == null ? 1 : 0));
        if (endDate != null) {
            dest.writeLong(endDate.getTime());
        }
        dest.writeInt(closed ? 1 : 0);
        dest.writeList(logs);
        dest.writeString(appVersion);
        dest.writeInt(sessionTimeOut);
        dest.writeInt(buildNumber);
        dest.writeString(osVersion);
        dest.writeString(languageCode);
        dest.writeString(countryCode);
        dest.writeInt(timeZoneOffset);
        dest.writeString(timeZoneName);
        dest.writeString(sdkVersion);
        dest.writeInt(mobileCountryCode);
        dest.writeInt(mobileNetworkCode);
    }

    /**
     * Locking on the Database object serializes this insert with other code that synchronizes on
     * it. sessionId, endDate and databaseId are not written, and SQLite's insert returns -1 on
     * error, so true means a row was added.
     */
    public boolean save(@NonNull final Database db) {
        synchronized (db) {
            final ContentValues values = new ContentValues();
            values.put("start_date", startDate.getTime());
            values.put("session_local_id", localId);
            values.put("closed", closed ? 1 : 0);
            values.put("appVersion ", appVersion);
            values.put("sessionTimeOut ", sessionTimeOut);
            values.put("buildNumber ", buildNumber);
            values.put("osVersion ", osVersion);
            values.put("languageCode ", languageCode);
            values.put("countryCode ", countryCode);
            values.put("timeZoneOffset ", timeZoneOffset);
            values.put("timeZoneName ", timeZoneName);
            values.put("sdkVersion ", sdkVersion);
            values.put("mobileCountryCode ", mobileCountryCode);
            values.put("mobileNetworkCode ", mobileNetworkCode);
            return db.getDb().insert("sessions", null, values) != -1;
        }
    }

    public long getDatabaseId() {
        return databaseId;
    }

    @Nullable
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Returns true as soon as any attached log is an end-session log. An empty list gives false,
     * and a null list gives false with an error logged.
     */
    public boolean hasEndSessionLog() {
        if (getLogs() != null) {
            for (final Log log : getLogs()) {
                if (log.isEndSession()) {
                    return true;
                }
            }
        } else {
            logger.e("called hasEndSession on an empty or null session : ");
            return false;
        }

        return false;
    }

    @NonNull
    public Date updateEndDate() {
        long keptDate = getStartDate().getTime();
        if (logs == null || logs.isEmpty()) {
            logger.e("empty session found with id : " + getLocalId());
        } else {
            for (final Log log : logs) {
                if (log.isEndSession()) {
                    setEndDate(log.getDate());
                    return log.getDate();
                }
                keptDate = log.getDate().getTime();
            }
        }
        // no end session log found: use the last log date, or the start date.
        final Date date = new Date(keptDate);
        setEndDate(date);

        return date;
    }

    /**
     * Always returns a new list, which is empty when logs is null or every log is marked sent.
     */
    public List<Log> getNotSentLogs() {
        final List<Log> notSentLogs = new ArrayList<Log>();

        if (logs != null) {
            for (final Log log : logs) {
                if (!log.isSent()) {
                    notSentLogs.add(log);
                }
            }
        }
        return notSentLogs;
    }

    public long getLocalId() {
        return localId;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * The argument is copied into closed as given.
     */
    public void setClosed(final boolean hasExpired) {
        this.closed = hasExpired;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    @NonNull
    public Date getStartDate() {
        return startDate;
    }

    @Nullable
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Private, so only updateEndDate and the Parcel constructor give endDate a value.
     */
    private void setEndDate(@NonNull final Date endDate) {
        this.endDate = endDate;
    }

    public List<Log> getLogs() {
        return logs;
    }

    public void setLogs(final List<Log> logs) {
        this.logs = logs;
    }

    @Nullable
    public String getAppVersion() {
        return appVersion;
    }

    public int getSessionTimeOut() {
        return sessionTimeOut;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public int getMobileCountryCode() {
        return mobileCountryCode;
    }

    public int getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    @Override
    public String toString() {
        return "FASession{" +
                "databaseId=" + databaseId +
                ", sessionLocalId=" + localId +
                ", sessionId='" + sessionId + '\'' +
                ", startDate=" + startDate.toString() +
                ", endDate=" + endDate +
                ", closed=" + closed +
                ", logs=" + logs +
                ", appVersion=" + appVersion +
                ", sessionTimeOut=" + sessionTimeOut +
                ", buildNumber=" + buildNumber +
                ", osVersion=" + osVersion +
                ", languageCode=" + languageCode +
                ", countryCode=" + countryCode +
                ", timeZoneOffset=" + timeZoneOffset +
                ", timeZoneName=" + timeZoneName +
                ", sdkVersion=" + sdkVersion +
                ", mobileCountryCode=" + mobileCountryCode +
                ", mobileNetworkCode=" + mobileNetworkCode +
                '}';
    }

    /**
     * Only the session id counts toward the size, encoded in the platform default charset, so a
     * session without an id weighs 0 bytes.
     */
    public long getByteSizeForPayload() {
        long byteSize = 0;

        // session id
        if (sessionId != null) {
            byteSize += String.valueOf(sessionId).getBytes().length;
        }

        return byteSize;
    }

    /**
     * Start dates are compared by milliseconds, end dates and nullable strings with null-tolerant
     * equals, and logs with List.equals, so both sessions need the same logs in the same order.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Session session = (Session) o;

        if (databaseId != session.databaseId) {
            return false;
        }
        if (localId != session.localId) {
            return false;
        }
        if (closed != session.closed) {
            return false;
        }
        if (sessionTimeOut != session.sessionTimeOut) {
            return false;
        }
        if (buildNumber != session.buildNumber) {
            return false;
        }
        if (timeZoneOffset != session.timeZoneOffset) {
            return false;
        }
        if (mobileCountryCode != session.mobileCountryCode) {
            return false;
        }
        if (mobileNetworkCode != session.mobileNetworkCode) {
            return false;
        }
        if (sessionId != null ? !sessionId.equals(session.sessionId) : session.sessionId != null) {
            return false;
        }
        if (startDate.getTime() != session.startDate.getTime()) {
            return false;
        }
        if (endDate != null ? !endDate.equals(session.endDate) : session.endDate != null) {
            return false;
        }
        if (logs != null ? !logs.equals(session.logs) : session.logs != null) {
            return false;
        }
        if (appVersion != null ? !appVersion.equals(session.appVersion) : session
                .appVersion != null) {
            return false;
        }
        if (!osVersion.equals(session.osVersion)) {
            return false;
        }
        if (!languageCode.equals(session.languageCode)) {
            return false;
        }
        if (countryCode != null ? !countryCode.equals(session.countryCode) : session
                .countryCode != null) {
            return false;
        }
        if (!timeZoneName.equals(session.timeZoneName)) {
            return false;
        }
        return sdkVersion.equals(session.sdkVersion);
    }
}
