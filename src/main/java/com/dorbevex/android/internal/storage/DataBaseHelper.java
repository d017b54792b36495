/*
 * Creates and migrates the SQLite database file "faagent" through the SQLiteOpenHelper callbacks,
 * building its schema from the Contracts constants. onCreate, onUpgrade and onDowngrade all funnel
 * into migrate, which runs version steps in ascending order. The step for 11 drops every known
 * table and recreates the base schema, and 12 and 13 add the data_wallet and gdpr tables. Step 14
 * extends sessions and rewrites and sizes log rows through MigrateVersion14, and 15 re-keys stored
 * push messages. A fresh install reaches the current schema by replaying every step from 0, and
 * the kept Context serves only the version 14 step.
 */
package com.dorbevex.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The storage handler.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Target version used by onCreate. It is 15 through the one-argument constructor, which is the
     * highest step that migrate handles.
     */
    private final int databaseVersion;
    /**
     * Kept only to hand to MigrateVersion14, which reads package info and the resource
     * configuration.
     */
    private final Context context;
    private static final Ln logger = new Ln(DataBaseHelper.class);

    /**
     * Instantiates a new Database helper.
     *
     * @param mContext the m context
     */
    protected DataBaseHelper(@NonNull Context mContext) {
        // Defaults to 15. A higher value runs no further steps in migrate, so it would change the
        // stored version but not the schema.
        this(mContext, 15);
    }

    /**
     * Instantiates a new Database helper.
     *
     * @param mContext        the m context
     * @param mDatabaseVersion the database version
     */
    protected DataBaseHelper(@NonNull Context mContext, int mDatabaseVersion) {
        // Uses the default cursor factory. SQLiteOpenHelper compares mDatabaseVersion with the
        // version stored in the file to choose between onCreate, onUpgrade and onDowngrade.
        super(mContext, "faagent", null, mDatabaseVersion);
        this.databaseVersion = mDatabaseVersion;
        context = mContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Replays every step from 0, so a new database goes through the same drop-and-create path
        // and later ALTER statements as an upgraded one.
        migrate(db, 0, this.databaseVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs only the steps whose version lies in the range (oldVersion, newVersion]. For
        // example, 12 to 15 runs steps 13, 14 and 15 and leaves existing rows in place.
        migrate(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Starting from 0 triggers the version 11 step, which drops all tables, so a downgrade
        // discards every stored row and rebuilds the schema up to newVersion. Without this
        // override, SQLiteOpenHelper throws on a downgrade.
        migrate(db, 0, newVersion);
    }

    /**
     * Each check fires only when the range crosses that version, and the checks must stay in
     * ascending order because later steps alter or read tables that earlier ones create. An
     * oldVersion from 1 to 10 reaches the step for 11 and loses all data.
     */
    private void migrate(final SQLiteDatabase db, final int oldVersion, final int currentVersion) {
        if (oldVersion < 11 && currentVersion >= 11) {
            migrateVersionLessThan11(db);
        }
        if (oldVersion < 12 && currentVersion >= 12) {
            migrateVersionLessThan12(db);
        }
        if (oldVersion < 13 && currentVersion >= 13) {
            migrateVersionLessThan13(db);
        }
        if (oldVersion < 14 && currentVersion >= 14) {
            // Built per run because it needs the Context held by this helper.
            DataBaseHelper.MigrateVersion14 v14 = new DataBaseHelper.MigrateVersion14(context);
            v14.doIt(db);
        }
        if (oldVersion < 15 && currentVersion >= 15) {
            migrateVersionLessThan15(db);
        }
    }

    /**
     * Creates the base schema as it stood before version 12. The sessions table lacks the metadata
     * columns and logs lacks byte_size, so those only appear once step 14 runs afterwards.
     */
    private void migrateVersionLessThan11(final SQLiteDatabase db){
        // DROP TABLE
        dropEntireDB(db);

        // CREATE TABLE
        db.execSQL("CREATE TABLE " + Contracts.SessionEntry.TABLE_NAME
                + "("
                + Contracts.SessionEntry._ID + " INTEGER PRIMARY KEY , "
                + Contracts.SessionEntry.COLUMN_NAME_LOCAL_ID + " INTEGER , "
                + Contracts.SessionEntry.COLUMN_NAME_ID + " TEXT , "
                + Contracts.SessionEntry.COLUMN_NAME_START + " INTEGER NOT NULL , "
                + Contracts.SessionEntry.COLUMN_NAME_END + " INTEGER , "
                + Contracts.SessionEntry.COLUMN_NAME_CLOSED + " INTEGER"
                + ");");

        // Type, name, date, sent and session local id are NOT NULL. The step 14 size calculation
        // relies on the name being present without a null check.
        db.execSQL("CREATE TABLE " + Contracts.LogEntry.TABLE_NAME
                + "("
                + Contracts.LogEntry._ID + " INTEGER PRIMARY KEY , "
                + Contracts.LogEntry.COLUMN_NAME_SESSION_LOCAL_ID + " INTEGER NOT NULL , "
                + Contracts.LogEntry.COLUMN_NAME_TYPE + " INTEGER NOT NULL , "
                + Contracts.LogEntry.COLUMN_NAME_DETAILS + " TEXT , "
                + Contracts.LogEntry.COLUMN_NAME_NAME + " TEXT NOT NULL , "
                + Contracts.LogEntry.COLUMN_NAME_USER_ID + " TEXT , "
                + Contracts.LogEntry.COLUMN_NAME_DATE + " INTEGER NOT NULL , "
                + Contracts.LogEntry.COLUMN_NAME_SENT + " INTEGER NOT NULL"
                + ");");

        // The UNIQUE ON CONFLICT FAIL on identifier makes a duplicate campaign insert fail, so
        // callers must update existing campaigns rather than insert them again.
        db.execSQL("CREATE TABLE " + Contracts.CampaignEntry.TABLE_NAME
                + "(" + Contracts.CampaignEntry._ID + " INTEGER PRIMARY KEY , "
                + Contracts.CampaignEntry.COLUMN_NAME_IDENTIFIER + " TEXT UNIQUE ON CONFLICT FAIL , "
                + Contracts.CampaignEntry.COLUMN_NAME_HAS_TRIGGER + " INTEGER , "
                + Contracts.CampaignEntry.COLUMN_NAME_NAME + " TEXT , "
                + Contracts.CampaignEntry.COLUMN_NAME_START_DATE + " INTEGER , "
                + Contracts.CampaignEntry.COLUMN_NAME_END_DATE + " INTEGER , "
                + Contracts.CampaignEntry.COLUMN_NAME_TYPE + " TEXT , "
                + Contracts.CampaignEntry.COLUMN_NAME_CONTENT + " TEXT , "
                + Contracts.CampaignEntry.COLUMN_NAME_IS_VIEWED + " INTEGER NOT NULL , "
                + Contracts.CampaignEntry.COLUMN_NAME_IS_TRIGGERED + " INTEGER NOT NULL , "
                + Contracts.CampaignEntry.COLUMN_NAME_IS_CANCELED + " INTEGER NOT NULL , "
                + Contracts.CampaignEntry.COLUMN_NAME_IN_APP_DELAY + " INTEGER NOT NULL"
                + ");");
        db.execSQL("CREATE TABLE " + Contracts.CampaignTriggerConfEntry.TABLE_NAME
                + "("
                + Contracts.CampaignTriggerConfEntry._ID + " INTEGER PRIMARY KEY , "
                + Contracts.CampaignTriggerConfEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " TEXT UNIQUE ON CONFLICT FAIL , "
                + Contracts.CampaignTriggerConfEntry.COLUMN_NAME_EVERY_TIME + " INTEGER , "
                + Contracts.CampaignTriggerConfEntry.COLUMN_NAME_BOOLEAN_LOGIC + " TEXT"
                + ");");
        // Identifier is INTEGER UNIQUE here, unlike the TEXT trigger configuration identifier in
        // the other tables.
        db.execSQL("CREATE TABLE " + Contracts.CampaignTriggerConfUnlessEventEntry.TABLE_NAME
                + "("
                + Contracts.CampaignTriggerConfUnlessEventEntry._ID + " INTEGER PRIMARY KEY , "
                + Contracts.CampaignTriggerConfUnlessEventEntry.COLUMN_NAME_TRIGGER_CONF_IDENTIFIER + " INTEGER UNIQUE ON CONFLICT FAIL , "
                + Contracts.CampaignTriggerConfUnlessEventEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " TEXT , "
                + Contracts.CampaignTriggerConfUnlessEventEntry.COLUMN_NAME_BOOLEAN_LOGIC + " TEXT"
                + ");");
        db.execSQL("CREATE TABLE " + Contracts.CampaignTriggerEntry.TABLE_NAME
                + "("
                + Contracts.CampaignTriggerEntry._ID + " INTEGER PRIMARY KEY , "
                + Contracts.CampaignTriggerEntry.COLUMN_NAME_TRIGGER_CONF_IDENTIFIER + " TEXT , "
                + Contracts.CampaignTriggerEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " TEXT , "
                + Contracts.CampaignTriggerEntry.COLUMN_NAME_BOOLEAN_LOGIC + " TEXT , "
                + Contracts.CampaignTriggerEntry.COLUMN_NAME_APP_LAUNCH_COUNT + " INTEGER"
                + ");");
        db.execSQL("CREATE TABLE " + Contracts.CampaignEventConfEntry.TABLE_NAME
                + "("
                + Contracts.CampaignEventConfEntry._ID + " INTEGER PRIMARY KEY , "
                + Contracts.CampaignEventConfEntry.COLUMN_NAME_TRIGGER_IDENTIFIER + " TEXT , "
                + Contracts.CampaignEventConfEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " TEXT , "
                + Contracts.CampaignEventConfEntry.COLUMN_NAME_IDENTIFIER + " TEXT , "
                + Contracts.CampaignEventConfEntry.COLUMN_NAME_THRESHOLD + " INTEGER , "
                + Contracts.CampaignEventConfEntry.COLUMN_NAME_COUNT + " INTEGER , "
                + Contracts.CampaignEventConfEntry.COLUMN_NAME_OPERATOR + " TEXT"
                + ");");
        db.execSQL("CREATE TABLE " + Contracts.CampaignEventEntry.TABLE_NAME
                + "("
                + Contracts.CampaignEventEntry._ID + " INTEGER PRIMARY KEY , "
                + Contracts.CampaignEventEntry.COLUMN_NAME_EVENT_CONF_IDENTIFIER + " TEXT , "
                + Contracts.CampaignEventEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " TEXT , "
                + Contracts.CampaignEventEntry.COLUMN_NAME_EVENT_NAME + " TEXT , "
                + Contracts.CampaignEventEntry.COLUMN_NAME_IS_UNLESS_EVENT + " INTEGER , "
                + Contracts.CampaignEventEntry.COLUMN_NAME_DETAIL_TYPE + " INTEGER , "
                + Contracts.CampaignEventEntry.COLUMN_NAME_DETAIL_STRING + " TEXT , "
                + Contracts.CampaignEventEntry.COLUMN_NAME_DETAIL_HASH + " TEXT , "
                + Contracts.CampaignEventEntry.COLUMN_NAME_UNLESS_EVENT_TRIGGERED + " INTEGER"
                + ");");
        db.execSQL("CREATE TABLE " + Contracts.CampaignGeofencingAreaEntry.TABLE_NAME
                + "("
                + Contracts.CampaignGeofencingAreaEntry._ID + " INTEGER PRIMARY KEY , "
                + Contracts.CampaignGeofencingAreaEntry.COLUMN_NAME_TRIGGER_CONF_IDENTIFIER + " TEXT , "
                + Contracts.CampaignGeofencingAreaEntry.COLUMN_NAME_CAMPAIGN_IDENTIFIER + " TEXT , "
                + Contracts.CampaignGeofencingAreaEntry.COLUMN_NAME_AREA_IDENTIFIER + " TEXT , "
                + Contracts.CampaignGeofencingAreaEntry.COLUMN_NAME_LATITUDE + " REAL , "
                + Contracts.CampaignGeofencingAreaEntry.COLUMN_NAME_LONGITUDE + " REAL , "
                + Contracts.CampaignGeofencingAreaEntry.COLUMN_NAME_RADIUS + " INTEGER"
                + ");");

        // Has no _id column. The key spans customer id, key, value and action, so one customer may
        // hold several values or actions for the same key. An exact duplicate of those four
        // columns violates the key.
        db.execSQL("CREATE TABLE " + Contracts.AttributeEntry.TABLE_NAME +
                "(" + Contracts.AttributeEntry.COLUMN_NAME_CUID + " TEXT , "
                + Contracts.AttributeEntry.COLUMN_NAME_CUID_TYPE + " TEXT , "
                + Contracts.AttributeEntry.COLUMN_NAME_KEY + " TEXT , "
                + Contracts.AttributeEntry.COLUMN_NAME_VALUE + " TEXT , "
                + Contracts.AttributeEntry.COLUMN_NAME_TYPE + " TEXT , "
                + Contracts.AttributeEntry.COLUMN_NAME_ADDED_TIME + " INTEGER , "
                + Contracts.AttributeEntry.COLUMN_NAME_ACTION + " TEXT , "
                + " PRIMARY KEY ( "
                + Contracts.AttributeEntry.COLUMN_NAME_CUID + " , "
                + Contracts.AttributeEntry.COLUMN_NAME_KEY + " , "
                + Contracts.AttributeEntry.COLUMN_NAME_VALUE + " , "
                + Contracts.AttributeEntry.COLUMN_NAME_ACTION
                + ") );");

        // Keyed by the TEXT id, which the version 15 step rewrites. The date is stored as TEXT.
        db.execSQL("CREATE TABLE " + Contracts.FollowPushMessageEntry.TABLE_NAME
                + "("
                + Contracts.FollowPushMessageEntry.COLUMN_NAME_ID + " TEXT , "
                + Contracts.FollowPushMessageEntry.COLUMN_NAME_TYPE + " TEXT , "
                + Contracts.FollowPushMessageEntry.COLUMN_NAME_DATA + " TEXT , "
                + Contracts.FollowPushMessageEntry.COLUMN_NAME_STATE + " INTEGER , "
                + Contracts.FollowPushMessageEntry.COLUMN_NAME_DATE + " TEXT , "
                + " PRIMARY KEY ( "
                + Contracts.FollowPushMessageEntry.COLUMN_NAME_ID
                + ") );");
    }

    /**
     * Uses IF EXISTS so it works on an empty or partial schema. Dropping data_wallet and gdpr here
     * lets the version 12 CREATE TABLE, which lacks IF NOT EXISTS, succeed when steps are replayed
     * from 0.
     */
    private void dropEntireDB(final SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS sessions");
        db.execSQL("DROP TABLE IF EXISTS logs");
        db.execSQL("DROP TABLE IF EXISTS campaigns");
        db.execSQL("DROP TABLE IF EXISTS triggers_confs");
        db.execSQL("DROP TABLE IF EXISTS unless_event");
        db.execSQL("DROP TABLE IF EXISTS triggers");
        db.execSQL("DROP TABLE IF EXISTS event_conf");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS geofencing_areas");
        db.execSQL("DROP TABLE IF EXISTS user_attribute");
        db.execSQL("DROP TABLE IF EXISTS fa_push_message");
        db.execSQL("DROP TABLE IF EXISTS data_wallet");
        db.execSQL("DROP TABLE IF EXISTS gdpr");
    }

    private void migrateVersionLessThan12(final SQLiteDatabase db){
        // Version is the primary key, and the CHECK limits isRead to 0 or 1, so inserting any
        // other flag value fails.
        db.execSQL("CREATE TABLE data_wallet(version TEXT PRIMARY KEY NOT NULL , policy TEXT NOT NULL , isRead INTEGER NOT NULL CHECK (isRead IN (0,1)));");
    }

    private void migrateVersionLessThan13(final SQLiteDatabase db){
        // IF NOT EXISTS keeps this step from failing if the table is already present.
        db.execSQL("CREATE TABLE IF NOT EXISTS gdpr ( token TEXT PRIMARY KEY NOT NULL , "
                + "type TEXT NOT NULL , date TEXT NOT NULL , identifier TEXT"
                + ");");
    }

    private void migrateVersionLessThan15(SQLiteDatabase db) {
        // Re-key archived push messages by their campaign id
        Cursor cursor = db.rawQuery("SELECT * FROM fa_push_message", null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    try {
                        // JsonUtils.create turns each row's stored data into a FollowMessage. Only
                        // JSONException is caught, so an unparseable row is logged and skipped.
                        // Any other exception propagates out of the upgrade.
                        String rawData = cursor.getString(cursor.getColumnIndex("data"));
                        FollowMessage message = JsonUtils.create(new JSONObject(rawData));
                        String oldId = message.getId();
                        String newId = message.getCampaignId();
                        // With OR REPLACE, if another row already holds newId as its primary key,
                        // SQLite deletes that row before updating. Two stored messages that share
                        // a campaign id therefore end up as a single row.
                        String queryUpdate = "UPDATE OR REPLACE fa_push_message SET id = ? WHERE id = ?;";
                        db.execSQL(queryUpdate, new Object[]{newId, oldId});
                    } catch (JSONException e) {
                        logger.e("Upgrading Database error : cannot read archived message raw data", e);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Groups the version 14 step, using the supplied Context to read package info and device
     * configuration.
     */
    static class MigrateVersion14 {

        private final Context context;

        MigrateVersion14(final Context context) {
            this.context = context;
        }

        public void doIt(final SQLiteDatabase db) {
            // The order matters. Sessions are altered first, and log details are rewritten before
            // sizing so the size reflects the new format. The byte_size column must exist before
            // the per-row update writes into it.
            updateSessionTable(db);
            migrateLogDetailsColumnInLogTable(db);
            db.execSQL("ALTER TABLE logs ADD COLUMN byte_size INTEGER;");
            updateEveryRowOfByteSizeColumnInLogsTable(db);
        }

        /**
         * Stores in byte_size an estimate of each log row's size. It is the sum of the type's
         * digit count, the date string's length, the name's length, the details' character count
         * and the user id's length.
         */
        private void updateEveryRowOfByteSizeColumnInLogsTable(final SQLiteDatabase db){
            Cursor cursor = db.rawQuery("SELECT * FROM logs", null);

            if(cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        int log_id = cursor.getInt(cursor.getColumnIndex("_id"));
                        //log_type
                        long log_type = cursor.getLong(cursor.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_TYPE));
                        // Counts decimal digits of the type. For example, type 12 gives 2, and a
                        // negative value also counts its minus sign.
                        long bytesSizeLogType = String.valueOf(log_type).length();

                        //log_date
                        long log_date = cursor.getLong(cursor.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_DATE));
                        Date date = new Date(log_date);

                        // A null result from DateUtils contributes 0 instead of failing.
                        String strDate = DateUtils.convertDateTimeToString(date);

                        long bytesSizeLogDate = 0;
                        if (strDate != null) {
                            bytesSizeLogDate = strDate.length();
                        }

                        //log_name
                        String log_name = cursor.getString(cursor.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_NAME));
                        // Name is NOT NULL in the schema, so no null check is made before taking
                        // its length.
                        long bytesSizeLogName = log_name.length();

                        //log_details
                        long bytesSizeLogDetails = 0;
                        // After migrateLogDetailsColumnInLogTable, every details value is the text
                        // of a JSON object, so parsing normally succeeds. On a JSONException, the
                        // details contribute 0.
                        try {
                            String details = cursor.getString(cursor.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_DETAILS));
                            JSONObject json = new JSONObject(details);
                            bytesSizeLogDetails = countCharactersLengthJSONObject(json);
                        } catch (JSONException j) {
                            logger.d(j.getLocalizedMessage());
                        }

                        //log_user_id
                        String logUserId = cursor.getString(cursor.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_USER_ID));
                        long bytesSizeLogUserId = 0;
                        if(logUserId!=null) {
                            bytesSizeLogUserId = logUserId.length();
                        }

                        // Example: type 3 (1), a date string of length L, name "open" (4), details
                        // {"a":"bc"} (1 + 2 = 3) and a null user id (0) give 8 + L.
                        long byte_size = bytesSizeLogType + bytesSizeLogDate + bytesSizeLogName + bytesSizeLogDetails + bytesSizeLogUserId;

                        // Built by concatenation, but only from a long and an int, both read from
                        // this table.
                        String sql = "UPDATE logs SET byte_size = " + byte_size + " WHERE _id = " + log_id + ";";
                        db.execSQL(sql);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * Recursively counts a JSON value: objects sum each key's length plus its value's count,
         * and arrays sum their elements. Any other value counts the bytes of its String.valueOf
         * form in the platform default charset, and null gives 0. Example: {"a":"bc","d":[1,22]}
         * gives 1 + 2 + 1 + (1 + 2) = 7.
         */
        private long countCharactersLengthJSONObject(Object object) {
            int res = 0;

            if (object != null) {
                if (object instanceof JSONObject) {
                    JSONObject temp = (JSONObject)object;
                    Iterator<String> keys = temp.keys();

                    while(keys.hasNext()){
                        String key = keys.next();

                        try {
                            long l = res;
                            // Widens to long for the addition, then casts the total back to int.
                            res = (int) (l + (key.length() + countCharactersLengthJSONObject(temp.get(key))));
                        } catch (JSONException e) {
                            res += 0;
                        }
                    }
                }
                else if (object instanceof JSONArray) {
                    JSONArray temp = (JSONArray)object;
                    int lengthTemp = temp.length();

                    for (int i = 0; i < lengthTemp; i++) {

                        try {
                            // Element counts are added the same way. A failing get(i) leaves the
                            // running total unchanged.
                            res = (int) (res + countCharactersLengthJSONObject(temp.get(i)));
                        } catch (JSONException e) {
                            res += 0;
                        }
                    }
                }
                else
                    res = String.valueOf(object).getBytes().length;
            }

            return res;
        }

        /**
         * Rewrites every log row's details column from the old TYPE/DETAILS wrapper into the
         * format produced by transformLogDetailsContent.
         */
        private void migrateLogDetailsColumnInLogTable(final SQLiteDatabase db) {
            Cursor cursor = db.query(Contracts.LogEntry.TABLE_NAME,
                    new String[]{Contracts.LogEntry._ID, Contracts.LogEntry.COLUMN_NAME_DETAILS},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor != null) {
                try{
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex(Contracts.LogEntry._ID));
                        String logDetailsContentOld = cursor.getString(cursor.getColumnIndex(Contracts.LogEntry.COLUMN_NAME_DETAILS));

                        // Any exception while parsing, including a null column value, leaves the
                        // old object null, which transformLogDetailsContent turns into an empty
                        // object.
                        JSONObject logDetailsContentOldObj = null;
                        try {
                            logDetailsContentOldObj = new JSONObject(logDetailsContentOld);
                        } catch (Exception e) {
                            logger.d(e.toString());
                        }

                        JSONObject logDetailsContentMigrated = transformLogDetailsContent(logDetailsContentOldObj);

                        ContentValues values = new ContentValues(1);
                        // A value is written for every row. After this loop, each details cell
                        // holds the text of a JSON object, possibly {}.
                        values.put(Contracts.LogEntry.COLUMN_NAME_DETAILS, logDetailsContentMigrated.toString());

                        String where = Contracts.LogEntry._ID + "=?";
                        String[] whereArgs = new String[]{String.valueOf(id)};
                        db.update(Contracts.LogEntry.TABLE_NAME, values, where, whereArgs);
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        /**
         * This maps the old {"TYPE","DETAILS"} wrapper to the new format. TYPE "STRING" yields
         * {"": DETAILS}. TYPE "JSON" yields DETAILS itself when it is an object. Anything else,
         * including a missing TYPE or missing DETAILS, yields {}. TYPE is compared after trimming, so
         * " STRING " also matches.
         */
        JSONObject transformLogDetailsContent(@Nullable JSONObject logDetailsContentOld) {
            JSONObject logDetailsContentMigrated = new JSONObject();
            if (logDetailsContentOld != null) {
                String logDetailsContentOldTypeStr = logDetailsContentOld.optString("TYPE");
                // optString yields "" for an absent TYPE, so this check sends such rows straight
                // to the empty result.
                if (!"".equals(logDetailsContentOldTypeStr)) {
                    Object logDetailsContentOldDetailsObj = logDetailsContentOld.opt("DETAILS");

                    if ("STRING".equals(logDetailsContentOldTypeStr.trim())) {
                        if (logDetailsContentOldDetailsObj != null) {
                            try {
                                logDetailsContentMigrated = new JSONObject().put("", logDetailsContentOldDetailsObj);
                            } catch (JSONException j) {
                                logger.d(j.getLocalizedMessage());
                            }
                        }
                    } else if ("JSON".equals(logDetailsContentOldTypeStr.trim())) {
                        if (logDetailsContentOldDetailsObj instanceof JSONObject) {
                            logDetailsContentMigrated = (JSONObject) logDetailsContentOldDetailsObj;
                        }
                    }
                }
            }
            return logDetailsContentMigrated;
        }

        /**
         * Adds eleven session metadata columns and fills every existing session row with values
         * read from the current device and package.
         */
        private void updateSessionTable(final SQLiteDatabase db) {
            PackageInfo info = null;
            try {
                // If the package lookup fails, info stays null and both appVersion and buildNumber
                // are written as null.
                info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                logger.d("cannot load version name " + e.toString());
            }

            // Each ALTER fails if the column already exists, so this method must run only once per
            // database.
            db.execSQL("ALTER TABLE " + Contracts.SessionEntry.TABLE_NAME + " ADD COLUMN appVersion TEXT;");
            db.execSQL("ALTER TABLE " + Contracts.SessionEntry.TABLE_NAME + " ADD COLUMN sessionTimeOut INTEGER;");
            db.execSQL("ALTER TABLE " + Contracts.SessionEntry.TABLE_NAME + " ADD COLUMN buildNumber INTEGER;");
            db.execSQL("ALTER TABLE " + Contracts.SessionEntry.TABLE_NAME + " ADD COLUMN osVersion TEXT;");
            db.execSQL("ALTER TABLE " + Contracts.SessionEntry.TABLE_NAME + " ADD COLUMN languageCode TEXT;");
            db.execSQL("ALTER TABLE " + Contracts.SessionEntry.TABLE_NAME + " ADD COLUMN countryCode TEXT;");
            db.execSQL("ALTER TABLE " + Contracts.SessionEntry.TABLE_NAME + " ADD COLUMN timeZoneOffset INTEGER;");
            db.execSQL("ALTER TABLE " + Contracts.SessionEntry.TABLE_NAME + " ADD COLUMN timeZoneName TEXT;");
            db.execSQL("ALTER TABLE " + Contracts.SessionEntry.TABLE_NAME + " ADD COLUMN sdkVersion TEXT;");
            db.execSQL("ALTER TABLE " + Contracts.SessionEntry.TABLE_NAME + " ADD COLUMN mobileCountryCode INTEGER;");
            db.execSQL("ALTER TABLE " + Contracts.SessionEntry.TABLE_NAME + " ADD COLUMN mobileNetworkCode INTEGER;");

            // No WHERE clause, so all session rows, including earlier ones, receive identical
            // values. sessionTimeOut is fixed at 120 and countryCode is set to null. The language
            // code comes from the deprecated locale field below API 24 and otherwise from the
            // first configured locale. The offset is in seconds: a zone at UTC+2 gives 7200000 /
            // 1000 = 7200.
            String updateQueryStatement = "UPDATE " + Contracts.SessionEntry.TABLE_NAME + " SET appVersion =?, " +
                    "sessionTimeOut=?, buildNumber=?, osVersion=?, languageCode=?, countryCode=?, timeZoneOffset=?, " +
                    "timeZoneName=?, sdkVersion=?, mobileCountryCode=?, mobileNetworkCode=?";

            // execute
            db.execSQL(updateQueryStatement, new Object[]{
                    info != null ? info.versionName : null,
                    120,
                    info != null ? info.versionCode : null,
                    Build.VERSION.RELEASE,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? context.getResources().getConfiguration().locale.toString() : context.getResources().getConfiguration().getLocales().get(0).toString(),
                    null,
                    TimeZone.getDefault().getOffset(new Date().getTime()) / 1000,
                    TimeZone.getDefault().getID(),
                    "6.6.0",
                    context.getResources().getConfiguration().mcc,
                    context.getResources().getConfiguration().mnc
            });
        }
    }

    /**
     * Synchronized so that closing cannot interleave with another synchronized call on this
     * helper. It otherwise only delegates to SQLiteOpenHelper.close.
     */
    @Override
    public synchronized void close() {
        super.close();
    }
}
