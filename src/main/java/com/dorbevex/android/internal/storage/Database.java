/*
 * Stores and reads back the SDK's local state in one SQLite database: the data-wallet policy, GDPR
 * requests, sessions and their logs, user attributes, push and inbox messages, and campaigns with
 * their trigger configuration. Every public method other than the constructor is synchronized on
 * the instance and reaches the database through getDb, so calls from different threads are
 * serialized per Database object. A campaign is written as a tree: the campaign row, one
 * triggers_confs row, then triggers with event_conf and events, an unless_event with its events,
 * and geofencing_areas. Each child row holds its parent's row id plus the campaign identifier.
 * Reads rebuild that tree top-down from the parent row ids through getTriggerConfForCampaign,
 * while deletes and resets use the campaign identifier column. Each query closes its cursor in a
 * finally block.
 */
package com.dorbevex.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.norlenor.datawallet.Policy;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.attribute.Action;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Database {

    private static final Ln logger = new Ln(Database.class);

    /**
     * Source of the database handle; getDb asks it for the writable database on every call instead
     * of keeping a reference here.
     */
    @NonNull
    private final DataBaseHelper mDatabaseHelper;
    /**
     * Converts cursor rows into campaign, trigger, event, geofencing and message objects for the
     * readers below; the cursor must already be positioned on a row.
     */
    private final StorageUtils mStorageUtils;
    /**
     * Handed to StorageUtils.getCampaign each time a campaign is built from a row.
     */
    @NonNull
    private final MessageHandler mMessageHandler;

    public Database(@NonNull Context context, @NonNull MessageHandler messageHandler) {
        this.mDatabaseHelper = new DataBaseHelper(context);
        this.mStorageUtils = new StorageUtils();
        this.mMessageHandler = messageHandler;
    }

    /**
     * Every read and write in this class goes through this method. Because it is synchronized like
     * the public methods, opening the database is serialized as well.
     */
    public synchronized SQLiteDatabase getDb() {
        return this.mDatabaseHelper.getWritableDatabase();
    }

    /**
     * data_wallet is queried without a filter and only the first row is read, so the class treats
     * it as a single-row table. Returns null when the table is empty or the column is absent.
     */
    public synchronized String getPolicyVersion() {
        String res = null;
        String[] columnTable = {"version"};
        final Cursor c = getDb().query("data_wallet", columnTable, null, null, null,
                null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int indexColumn = c.getColumnIndex(columnTable[0]);
                    if (indexColumn != -1) {
                        res = c.getString(indexColumn);
                    }
                }
            } finally {
                c.close();
            }
        }

        return res;
    }

    /**
     * Always adds a row and never replaces one. Readers only look at the first row, and
     * updatePolicy reports success only when exactly one row changes, so the class relies on the
     * table holding a single row.
     */
    public synchronized void insertPolicy(final String version, final String policy, final boolean isRead) {
        final ContentValues content = new ContentValues();
        content.put("version", version);
        content.put("policy", policy);
        // The flag is stored as 1 or 0, which is the value getReadStatePolicy compares against.
        content.put("isRead", isRead ? 1 : 0);
        getDb().insert("data_wallet", null, content);
    }

    /**
     * The null where clause rewrites every row. The result is true only when exactly one row
     * changed, so it is false both for an empty table (0 rows) and for a table holding two rows.
     */
    public synchronized boolean updatePolicy(final String versionPolicy, final String policy, final boolean isRead) {
        final ContentValues content = new ContentValues();
        content.put("version", versionPolicy);
        content.put("policy", policy);
        content.put("isRead", isRead ? 1 : 0);
        return getDb().update("data_wallet", content,
                null, null) == 1;
    }

    /**
     * Same as the three-argument overload, but leaves the stored isRead flag as it was.
     */
    public synchronized boolean updatePolicy(final String versionPolicy, final String policy) {
        final ContentValues content = new ContentValues();
        content.put("version", versionPolicy);
        content.put("policy", policy);
        return getDb().update("data_wallet", content,
                null, null) == 1;
    }

    /**
     * True only when the first row's isRead equals 1. An empty table, a missing column or a stored
     * 0 all give false.
     */
    public synchronized boolean getReadStatePolicy() {
        String[] columnTable = {"isRead"};
        final Cursor c = getDb().query("data_wallet", columnTable, null, null, null,
                null, null);
        boolean res = false;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int indexColumn = c.getColumnIndex(columnTable[0]);
                    if (indexColumn != -1) {
                        if (c.getInt(indexColumn) == 1) {
                            res = true;
                        } else {
                            res = false;
                        }
                    }
                }
            } finally {
                c.close();
            }
        }

        return res;
    }

    /**
     * Updates every row and ignores the row count, so on an empty table nothing is stored and the
     * call still returns normally.
     */
    public synchronized void setReadStatePolicy(final boolean state) {
        final ContentValues content = new ContentValues();
        content.put("isRead", state ? 1 : 0);
        getDb().update("data_wallet", content,
                null, null);
    }

    /**
     * Parses the first row's policy text as JSON through Policy.fromJson. A JSONException is only
     * logged at debug level and the result stays null, which is also the result for an empty
     * table.
     */
    @Nullable
    public synchronized Policy getPolicy() {
        String[] columnTable = {"policy"};
        final Cursor c = getDb().query("data_wallet", columnTable, null, null, null,
                null, null);
        Policy res = null;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    res = Policy.fromJson(new JSONObject(new JSONTokener(c.getString(c.getColumnIndex(columnTable[0])))));
                }
            } catch (JSONException e) {
                logger.d(e.toString());
            } finally {
                c.close();
            }

        }

        return res;
    }

    /**
     * The request type is stored through the enum's toString, which getGDPRrequest compares
     * against when reading back. Returns false only when the insert reports -1.
     */
    public synchronized boolean insertGDPRrequest(final GDPR gdpr) {
        ContentValues values = new ContentValues();

        values.put("token", gdpr.getToken());
        values.put("type", gdpr.getTypeOfRequests().toString());
        values.put("date", gdpr.getDate());
        values.put("identifier", gdpr.getUserId());

        return getDb().insert("gdpr", null, values) != -1;
    }

    /**
     * Returns every stored request in cursor order. The list is empty, never null, when the table
     * has no rows.
     */
    public synchronized List<GDPR> getGDPRrequest() {
        List<GDPR> res = new ArrayList<>();
        final Cursor c = getDb().query("gdpr", null, null, null, null,
                null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String token = c.getString(c.getColumnIndex("token"));
                    String type = c.getString(c.getColumnIndex("type"));
                    String date = c.getString(c.getColumnIndex("date"));
                    String identifier = c.getString(c.getColumnIndex("identifier"));

                    // Only ACCESS_DATA is matched explicitly; any other stored type text,
                    // including an unknown one, is read back as DELETE_DATA. The constructor takes
                    // identifier, date and token in that order, which differs from the column
                    // order used when inserting.
                    res.add(new GDPR(identifier, date, token, type.equals(GDPR.TYPE.ACCESS_DATA.toString()) ? GDPR.TYPE.ACCESS_DATA : GDPR.TYPE.DELETE_DATA));

                }
            } finally {
                c.close();
            }
        }
        return res;
    }

    /**
     * Deletes by token only. Returns true when at least one row went; String.valueOf turns a null
     * token into the text "null".
     */
    public synchronized boolean deleteGDPRrequest(final GDPR gdpr) {
        String whereClause = "token=?";
        String[] whereArgs = {String.valueOf(gdpr.getToken())};
        return getDb().delete("gdpr", whereClause, whereArgs) != 0;
    }

    /**
     * The session writes itself using this Database. Java monitors are reentrant, so a callback
     * into the synchronized methods here from that save does not block.
     */
    public synchronized boolean insertSession(@NonNull Session session) { return session.save(this); }

    /**
     * Only session_id can change here. A null or empty id returns 0 without touching the database;
     * otherwise the count of rows with the session's local id that were updated is returned.
     */
    public synchronized int updateSession(Session session) {
        final ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(session.getSessionId())) {
            values.put("session_id", session.getSessionId());
        }

        if (values.size() == 0) {
            return 0;
        }

        final String selection = "session_local_id=?";
        final String[] selectionArgs = {String.valueOf(session.getLocalId())};
        return getDb().update("sessions", values, selection, selectionArgs);
    }

    /**
     * Sets closed to 1 for the given local id and returns the rows changed, which is 0 when no
     * session has that id.
     */
    public synchronized int markSessionClosed(long sessionLocalId) {
        final ContentValues values = new ContentValues();
        values.put("closed", 1);

        final String selection = "session_local_id=?";
        final String[] selectionArgs = {String.valueOf(sessionLocalId)};
        return getDb().update("sessions", values, selection, selectionArgs);
    }

    /**
     * Sessions that already hold a non-empty server id, newest first by _id. The list is empty,
     * not null, when none match.
     */
    public synchronized List<Session> getSessions() {
        List<Session> sessions = new ArrayList<>();

        final String selection = "session_id IS NOT NULL AND session_id != ''";
        final String orderBy = "_id DESC";

        Cursor cursor = getDb().query("sessions",
                null,
                selection,
                null,
                null,
                null,
                orderBy);

        if (cursor != null) {
            try {
                sessions = getSessionListFromCursor(cursor);
            } finally {
                cursor.close();
            }
        }

        return sessions;
    }

    /**
     * Sorting by _id descending and taking the first row picks the most recently inserted open
     * session. Returns null when every session is closed.
     */
    public synchronized Session getLastOpenSession() {
        final String orderBy = "_id DESC";
        final Cursor cursor = getDb().query("sessions", null,
                "closed=0", null, null, null,
                orderBy);

        Session session = null;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    session = new Session(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return session;
    }

    /**
     * Reads every log with no ordering clause, so the order is whatever SQLite returns. Each row
     * is built by Log.create.
     */
    @NonNull
    public synchronized List<Log> getAllLogs() {
        final Cursor query = getDb().query("logs", null, null, null, null,
                null, null);
        final ArrayList<Log> listOfLogs = new ArrayList<>();
        if (query != null) {
            try {
                while (query.moveToNext()) {
                    Log log = Log.create(query);
                    listOfLogs.add(log);
                }
            } finally {
                query.close();
            }
        }
        return listOfLogs;
    }

    /**
     * The exact complement of getSessions' filter: a null session_id or an empty one. The empty
     * argument array binds nothing.
     */
    public synchronized List<Session> getSessionsWithoutSessionId() {
        List<Session> sessions = new ArrayList<>();

        final String selection = "(session_id IS NULL OR session_id = '' )";
        final String[] selectionArgs = {};
        final String orderBy = "_id DESC";

        final Cursor cursor = getDb().query("sessions",
                null,
                selection,
                selectionArgs,
                null,
                null,
                orderBy);

        if (cursor != null) {
            try {
                sessions = getSessionListFromCursor(cursor);
            } finally {
                cursor.close();
            }
        }

        return sessions;
    }

    /**
     * Returns true when at least one session was missing a code. For example, three sessions with
     * one holding "FR" and two null: the first call updates 2 rows and returns true, and a second
     * call updates 0 and returns false.
     */
    public synchronized boolean updateCountryCodeSessions(final String countryCode) {
        ContentValues values = new ContentValues();

        values.put("countryCode", countryCode);

        // Only sessions that have no country code yet
        final int updated = getDb().update("sessions",
                values,
                "countryCode IS NULL",
                null);

        return updated != 0;
    }

    /**
     * Counts sessions with closed = 1 through the cursor's row count, so every matching row is
     * fetched just to be counted.
     */
    public synchronized int countClosedSessions() {
        int nbExpiredSessions = 0;

        final String selection = "closed=?";
        final String[] selectionArgs = {Integer.toString(1)};

        final Cursor cursor = getDb().query("sessions",
                Contracts.SessionEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                nbExpiredSessions = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return nbExpiredSessions;
    }

    /**
     * The caller owns the cursor and closes it. A fresh cursor sits before its first row, so the
     * first moveToNext lands on row one.
     */
    private List<Session> getSessionListFromCursor(Cursor cursor) {
        List<Session> sessions = new ArrayList<>();
        while (cursor.moveToNext()) {
            sessions.add(new Session(cursor));
        }
        return sessions;
    }

    /**
     * Returns the first session with this local id, or null when there is none.
     */
    @Nullable
    public synchronized Session getSession(long sessionLocalId) {
        Session result = null;
        final String selection = "session_local_id=?";
        final String[] selectionArgs = {String.valueOf(sessionLocalId)};

        final Cursor cursor = getDb().query("sessions",
                null,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = new Session(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Stores the session's server id together with id_date set to the current epoch milliseconds.
     * A null session is ignored silently and a null id is only logged. An empty id is written,
     * because only null is checked here, unlike updateSession.
     */
    public synchronized void setSessionId(Session session) {
        if (session != null) {
            String sessionId = session.getSessionId();
            if (sessionId != null) {

                final ContentValues values = new ContentValues();
                values.put("session_id", sessionId);
                values.put("id_date", new Date().getTime());

                final String selection = "session_local_id=?";
                final String[] selectionArgs = {String.valueOf(session.getLocalId())};
                getDb().update("sessions", values, selection, selectionArgs);
            } else {
                logger.d("Cannot set the session id to the following Session : " + session.toString());
            }
        }
    }

    /**
     * Changes the user id on every log of the session, whether it was already sent or not.
     */
    public synchronized void updateLogUserIdForSession(String userId, long sessionLocalId) {
        final ContentValues values = new ContentValues();
        values.put("log_user_id", userId);
        final String selection = "session_local_id=?";
        final String[] selectionArgs = {String.valueOf(sessionLocalId)};
        getDb().update("logs", values, selection, selectionArgs);
    }

    /**
     * Matches on the log's database row id, so a Log that did not come from the database updates
     * whatever row has its id value.
     */
    public synchronized void markLogSent(Log log) {
        final ContentValues values = new ContentValues();
        values.put("log_sent", 1);

        final String selection = "_id=?";
        final String[] selectionArgs = {String.valueOf(log.getDatabaseId())};

        getDb().update(
                "logs",
                values,
                selection,
                selectionArgs);
    }

    /**
     * Ascending _id returns the session's logs in insertion order.
     */
    public synchronized List<Log> getLogsForSession(long sessionLocalId) {
        ArrayList<Log> logs = new ArrayList<>();
        final String selection = "session_local_id=?";
        final String[] selectionArgs = {String.valueOf(sessionLocalId)};
        final String orderBy = "_id ASC";

        Cursor cursor = getDb().query("logs",
                null,
                selection,
                selectionArgs,
                null,
                null,
                orderBy);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    logs.add(Log.create(cursor));
                }
            } finally {
                cursor.close();
            }
        }

        return logs;
    }


    /**
     * The limit is applied while iterating, not in SQL. For example, with limit 50 and 120 unsent
     * logs, the 50 oldest are returned. A limit of 0 or less gives an empty list.
     */
    @NonNull
    public synchronized List<Log> getNotSentLogsForSession(long sessionLocalId, int limit) {
        final ArrayList<Log> logs = new ArrayList<>();
        final String selection = "log_sent=? AND session_local_id=?";
        final String[] selectionArgs = {Integer.toString(0), String.valueOf(sessionLocalId)};
        final String orderBy = "_id ASC";

        final Cursor cursor = getDb().query("logs",
                null,
                selection,
                selectionArgs,
                null,
                null,
                orderBy);
        if (cursor != null) {
            try {
                int i = 0;
                while (i < limit && cursor.moveToNext()) {
                    logs.add(Log.create(cursor));
                    i++;
                }
            } finally {
                cursor.close();
            }
        }

        return logs;
    }

    /**
     * The session row is removed only when it is already closed (see deleteSession), but its logs
     * are deleted in every case. For an open session this removes the logs and keeps the session
     * row.
     */
    public synchronized void deleteSessionAndLogs(Session session) {
        deleteSession(session.getLocalId());
        deleteLogs(session.getLocalId());
    }

    /**
     * The closed=1 condition makes this a no-op for open sessions.
     */
    private void deleteSession(long sessionLocalId) {
        String whereClause = "session_local_id=? AND closed=1";
        String[] whereArgs = {String.valueOf(sessionLocalId)};
        getDb().delete("sessions", whereClause, whereArgs);
    }

    /**
     * Takes the session's local id, matched against session_local_id in logs.
     */
    private void deleteLogs(long sessionId) {
        String whereClause = "session_local_id=?";
        String[] whereArgs = {String.valueOf(sessionId)};
        getDb().delete("logs", whereClause, whereArgs);
    }

    /**
     * Returns the new row id or -1. Trigger rows and the inbox message are written only after the
     * campaign row is inserted, so a rejected campaign leaves nothing else behind.
     */
    public synchronized long insertCampaign(final Campaign campaign, final InboxManager mInboxManager) {
        final ContentValues values = new ContentValues();

        values.put("identifier", campaign.getIdentifier());
        values.put("name", campaign.getName());
        // Booleans in ContentValues are stored by SQLite as 1 or 0, which is what has_trigger = ?
        // with "1" or "0" and viewed = 0 compare against in the readers.
        values.put("has_trigger", campaign.hasTrigger());
        values.put("start_date", campaign.getStartDate().getTime());
        values.put("end_date", campaign.getEndDate().getTime());
        values.put("type", campaign.getCampaignType().getValue());
        values.put("content", campaign.getContent());
        // New campaigns start unviewed, untriggered and not canceled, so getCurrentCampaigns can
        // pick them up once their date window is open.
        values.put("viewed", false);
        values.put("triggered", false);
        values.put("canceled", false);
        values.put("in_app_delay", campaign.getDelay());

        long result = -1;
        try {
            // With CONFLICT_ROLLBACK, a constraint conflict raises SQLiteException instead of
            // returning -1. The catch logs it and leaves result at -1, which skips every later
            // step.
            result = getDb().insertWithOnConflict("campaigns", null, values, SQLiteDatabase.CONFLICT_ROLLBACK);
        } catch (SQLiteException e) {
            logger.d(e.getLocalizedMessage());
        }

        if (result != -1) {
            if (campaign.getTriggerConf() != null) {
                insertTriggerConf(getDb(), campaign.getTriggerConf(), campaign.getIdentifier());
            }

            // A campaign without a trigger also goes to the inbox at once, as an in-app
            // FollowMessage whose id is the campaign identifier.
            if (!campaign.hasTrigger()) {
                FollowMessage message = campaign.createFollowMessage();
                String localId = campaign.getIdentifier();
                message.setId(localId);
                message.setIsInApp(true);
                mInboxManager.save(message);
            }
        }

        return result;
    }

    /**
     * The db parameter is only passed down; the writes themselves go through getDb. The new conf
     * row id becomes trigger_conf_identifier for triggers, the unless event and geofencing areas.
     * If this insert fails, none of them are written.
     */
    private void insertTriggerConf(SQLiteDatabase db, CampaignTriggerConf triggerConf, String campaignIdentifier) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("campaign_identifier", campaignIdentifier);
        if (triggerConf.getBooleanLogic() != null) {
            contentValues.put("boolean_logic", triggerConf.getBooleanLogic().getRepresentation());
        }
        contentValues.put("every_time", triggerConf.isEveryTime());

        long result = -1;
        try {
            // The same rollback-on-conflict handling as the campaign insert: an exception is
            // logged and result stays -1.
            result = getDb().insertWithOnConflict("triggers_confs", null, contentValues, SQLiteDatabase.CONFLICT_ROLLBACK);
        } catch (SQLiteException e) {
            logger.d(e.toString());
        }

        if (result != -1) {
            if (triggerConf.getCampaignTriggers() != null) {
                for (CampaignTrigger trigger : triggerConf.getCampaignTriggers()) {
                    insertTrigger(db, trigger, result, campaignIdentifier);
                }
            }

            CampaignTriggerUnlessEvent unlessEvent = triggerConf.getUnlessEvent();
            if (unlessEvent != null) {
                insertUnlessEvent(db, unlessEvent, result, campaignIdentifier);
            }

            if (triggerConf.getGeofencingAreas() != null) {
                for (CampaignGeofencingArea geofencingArea : triggerConf.getGeofencingAreas()) {
                    insertGeofencingArea(db, geofencingArea, result, campaignIdentifier);
                }
            }

        }
    }

    /**
     * insert returns -1 on error instead of throwing. Only a successful insert leads on to the
     * event confs, which are keyed by this trigger's row id.
     */
    private void insertTrigger(SQLiteDatabase db, CampaignTrigger trigger, long triggerConfIdentifier, String campaignIdentifier) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("trigger_conf_identifier", triggerConfIdentifier);
        contentValues.put("campaign_identifier", campaignIdentifier);
        if (trigger.getBooleanLogic() != null) {
            contentValues.put("boolean_logic", trigger.getBooleanLogic().getRepresentation());
        }
        contentValues.put("app_launch_count", trigger.getAppLaunchCount());

        long result = getDb().insert("triggers", null, contentValues);

        if (result != -1) {
            if (trigger.getEventConfs() != null) {
                for (CampaignTriggerEventConf eventConf : trigger.getEventConfs()) {
                    insertEventConf(db, eventConf, result, campaignIdentifier);
                }
            }
        }

    }

    /**
     * The unless event's row id is stored in the events' event_conf_identifier column. Readers
     * tell these events apart from event-conf events only by is_unless_event, so events stored
     * here are read back by getEventsForUnlessEvent only when isUnlessEvent is true.
     */
    private void insertUnlessEvent(SQLiteDatabase db, CampaignTriggerUnlessEvent unlessEvent, long triggerConfIdentifier, String campaignIdentifier) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("trigger_conf_identifier", triggerConfIdentifier);
        contentValues.put("campaign_identifier", campaignIdentifier);
        if (unlessEvent.getBooleanLogic() != null) {
            contentValues.put("boolean_logic", unlessEvent.getBooleanLogic().getRepresentation());
        }

        long result = getDb().insert("unless_event", null, contentValues);

        if (result != -1) {
            if (unlessEvent.getEvents() != null) {
                for (CampaignTriggerEvent event : unlessEvent.getEvents()) {
                    insertEvent(db, event, result, campaignIdentifier);
                }
            }
        }

    }

    /**
     * A leaf of the trigger tree; the insert result is not checked.
     */
    private void insertGeofencingArea(SQLiteDatabase db, CampaignGeofencingArea geofencingArea, long triggerConfIdentifier, String campaignIdentifier) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("trigger_conf_identifier", triggerConfIdentifier);
        contentValues.put("campaign_identifier", campaignIdentifier);
        contentValues.put("area_id", geofencingArea.getAreaId());
        contentValues.put("longitude", geofencingArea.getLongitude());
        contentValues.put("latitude", geofencingArea.getLatitude());
        contentValues.put("radius", geofencingArea.getRadius());

        getDb().insert("geofencing_areas", null, contentValues);
    }

    /**
     * The initial count is stored so trigger progress survives restarts; updateCampaignEventConf
     * later rewrites only this column.
     */
    private void insertEventConf(SQLiteDatabase db, CampaignTriggerEventConf eventConf, long triggerIdentifier, String campaignIdentifier) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("trigger_identifier", triggerIdentifier);
        contentValues.put("campaign_identifier", campaignIdentifier);
        contentValues.put("identifier", eventConf.getIdentifier());
        contentValues.put("threshold", eventConf.getThreshold());
        contentValues.put("count", eventConf.getCount());
        contentValues.put("operator", eventConf.getOperator().getRepresentation());

        long result = getDb().insert("event_conf", null, contentValues);

        if (result != -1) {
            if (eventConf.getEvent() != null) {
                insertEvent(db, eventConf.getEvent(), result, campaignIdentifier);
            }
        }

    }

    /**
     * event_conf_identifier holds either an event_conf row id or an unless_event row id, depending
     * on the parent.
     */
    private void insertEvent(SQLiteDatabase db, CampaignTriggerEvent event, long eventConfIdentifier, String campaignIdentifier) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("event_conf_identifier", eventConfIdentifier);
        contentValues.put("campaign_identifier", campaignIdentifier);
        contentValues.put("name", event.getName());
        contentValues.put("is_unless_event", event.isUnlessEvent());
        // The type is stored as the enum ordinal, so reordering that enum's constants changes how
        // existing rows are read.
        contentValues.put("type", event.getType().ordinal());
        contentValues.put("detail_string", event.getDetail());
        contentValues.put("detail_hash", event.getHash());
        contentValues.put("unless_event_triggered", event.isUnlessEventTriggered());

        getDb().insert("events", null, contentValues);

    }

    /**
     * Any Throwable here, including insertOrThrow failures, is logged as a warning and swallowed,
     * so callers get no signal that the save failed.
     */
    public synchronized void save(final FAAttribute attribute) {

        try {
            logger.d("Save Attributes  : " + attribute);
            final ContentValues contentValues = new ContentValues();
            contentValues.put("customer_id", attribute.getCustomerId());
            contentValues.put("customer_id_type", attribute.getCustomerIdType());
            Object attributeValue = attribute.getAttributeValue();
            if (attributeValue == null) {
                // The cast selects the String overload of put, so a null value is stored as SQL
                // NULL.
                contentValues.put("attribute_value", (String) null);
            } else {
                // Any non-null value is stored as text. For example, 42 becomes "42", which is the
                // form deleteAttribute with a value has to match.
                contentValues.put("attribute_value", String.valueOf(attribute.getAttributeValue()));
            }
            contentValues.put("attribute_type", attribute.getAttributeType().name());
            contentValues.put("attribute_key", attribute.getAttributeKey());
            contentValues.put("action_type", attribute.getActionType());
            contentValues.put("attribute_added_time", TimeUtils.getCurrentTimeMillis());

            // An attribute whose isSet is false replaces earlier rows with the same key, customer
            // id and action type. One whose isSet is true is appended next to them.
            if (!attribute.isSet()) {
                // Remove stored attributes with the same key, customer and action before inserting.
                deleteAttribute(attribute);
            }
                getDb().insertOrThrow("user_attribute", null, contentValues);

        } catch (Throwable e) {
            logger.w("Cannot save duplicate attributes" + attribute);
        }
    }

    /**
     * Invalid logs are skipped and false is returned. The type is stored as an enum ordinal, and
     * the byte_size column receives the character count.
     */
    public synchronized boolean save(@NonNull Log log) {
        boolean inserted = false;
        if (log.isValid()) {
            final ContentValues values = new ContentValues();
            values.put("log_type", log.getLogType().ordinal());
            values.put("log_name", log.getName());
            values.put("log_date", log.getDate().getTime());
            values.put("session_local_id", log.getSessionLocalId());
            values.put("log_details", log.getDetails().serialize());
            values.put("log_user_id", log.getUserId());
            values.put("log_sent", log.isSent() ? 1 : 0);
            values.put("byte_size", log.getNumberOfCharacters());
            inserted = getDb().insert("logs", null, values) != -1;
            if (inserted) {
                logger.d(log + " inserted in the queue.");
            }
        }
        return inserted;
    }

    /**
     * Save FollowMessage into Database
     *
     * @param pushMessage the message to save
     * @param type        the type of the message
     */
    public synchronized void save(FollowMessage pushMessage, String type) {
        // The message is written as JSON from JsonUtils.toJson. When that returns null, the data
        // column is left out of the row.
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", pushMessage.getId());
        contentValues.put("type", type);

        //Message Details
        JSONObject jsonObj = JsonUtils.toJson(pushMessage);
        if (jsonObj != null) {
            String message = jsonObj.toString();
            contentValues.put("data", message);
        }
        contentValues.put("added_time", TimeUtils.getCurrentTimeMillis());
        // Each save stores state -1. markAsRead is where this column changes later.
        contentValues.put("state", -1);

        // REPLACE semantics: a row that conflicts on a unique constraint is removed and this one
        // inserted, which also resets its state. Failures throw to the caller.
        getDb().replaceOrThrow("fa_push_message", null, contentValues);
    }

    /**
     * Returns at most 450 attributes, oldest added first, with values read back as text. Rows past
     * the first 450 are returned only once earlier rows are deleted.
     */
    public synchronized List<FAAttribute> getAttributes() {

        final List<FAAttribute> attributes = new ArrayList<>();
        final Cursor cursor = getDb().query("user_attribute",
                Contracts.AttributeEntry.ALL_COLUMNS,
                null,
                null,
                null,
                null,
                "attribute_added_time ASC",
                String.valueOf(450));

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final FAAttribute attribute = new FAAttribute();
                    attribute.setCustomerId(cursor.getString(cursor.getColumnIndex("customer_id")));
                    attribute.setCustomerIdType(cursor.getString(cursor.getColumnIndex("customer_id_type")));
                    attribute.setAttributeKey(cursor.getString(cursor.getColumnIndex("attribute_key")));
                    attribute.setAttributeValue(cursor.getString(cursor.getColumnIndex("attribute_value")));
                    attribute.setActionType(cursor.getString(cursor.getColumnIndex("action_type")));
                    attribute.setAttributeType(cursor.getString(cursor.getColumnIndex("attribute_type")));
                    attribute.setAddedTime(cursor.getLong(cursor.getColumnIndex("attribute_added_time")));
                    attributes.add(attribute);
                }
            } finally {
                cursor.close();
            }
        }
        return attributes;
    }

    /**
     * Messages of one type, oldest first by added_time. Rows StorageUtils cannot convert come back
     * as null and are skipped, so the list can be shorter than the row count.
     */
    public synchronized List<NorleNor.Message> getFollowPushMessages(String type) {

        final String selection = "type = ? ";
        final String[] selectionArgs = {String.valueOf(type)};

        List<NorleNor.Message> followPushMessages = new ArrayList<>();


        final Cursor cursor = getDb().query("fa_push_message",
                Contracts.FollowPushMessageEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                "added_time ASC",
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final NorleNor.Message followPushMessage = mStorageUtils.getFollowPushMessage(cursor);
                    if (followPushMessage != null) {
                        followPushMessages.add(followPushMessage);
                    }
                }
            } finally {
                cursor.close();
            }

        }

        return followPushMessages;
    }

    /**
     * Returns the first message with this id, or null when there is none or when StorageUtils
     * cannot convert the row.
     */
    public synchronized FollowMessage getFollowPushMessage(String id) {

        final String selection = "id = ? ";
        final String[] selectionArgs = {String.valueOf(id)};

        FollowMessage followMessage = null;

        final Cursor cursor = getDb().query("fa_push_message",
                Contracts.FollowPushMessageEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    followMessage = mStorageUtils.getFollowPushMessage(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return followMessage;
    }


    /**
     * Writes only the viewed, triggered and canceled flags, matched on the database row id rather
     * than the campaign identifier. Returns the number of rows changed.
     */
    public synchronized int updateCampaign(Campaign campaign) {
        final ContentValues values = new ContentValues();
        values.put("viewed", campaign.isViewed());
        values.put("triggered", campaign.isTriggered());
        values.put("canceled", campaign.isCanceled());

        String selection = "_id=?";
        String[] selectionArgs = {String.valueOf(campaign.getDatabaseId())};

        return getDb().update("campaigns",
                values,
                selection,
                selectionArgs);
    }


    /**
     * Mark campaign as viewed or reset the triggers if the campaign is an every time campaign
     *
     * @param campaign The campaign to mark as viewed
     * @return true if campaign has been marked, false otherwise
     */
    public synchronized boolean markCampaignAsViewed(Campaign campaign) {
        boolean res = false;
        // Every-time campaigns never get viewed set to true, so they stay selectable by
        // getCurrentCampaigns. Instead their flags are cleared and their trigger counters zeroed,
        // and this path returns false even when the reset succeeds.
        if (campaign.isEveryTime()) {
            campaign.setViewed(false);
            campaign.setCanceled(false);
            final int rowsUpdated = updateCampaign(campaign);
            if (rowsUpdated == 0) {
                logger.e("Every time Campaign " + campaign.getIdentifier() + " cannot be reset");
            }
            logger.d("Every time Campaign " + campaign.getIdentifier() + " reset");
            // Zeroing the event-conf counts and unless flags means the campaign's trigger
            // conditions must be met again from scratch.
            resetCampaignTriggers(campaign);
        } else {
            campaign.setViewed(true);
            final int rowsUpdated = updateCampaign(campaign);
            if (rowsUpdated == 0) {
                logger.e("Campaign " + campaign.getIdentifier() + " cannot be marked as viewed");
            } else {
                res = true;
                logger.d("Campaign " + campaign.getIdentifier() + " mark as viewed");
            }
        }
        return res;
    }

    /**
     * Persists only the event conf's current count, matched by its database row id.
     */
    public synchronized int updateCampaignEventConf(CampaignTriggerEventConf eventConf) {
        final ContentValues values = new ContentValues();
        values.put("count", eventConf.getCount());
        String selection = "_id=?";
        String[] selectionArgs = {String.valueOf(eventConf.getDatabaseId())};

        return getDb().update("event_conf", values, selection, selectionArgs);
    }

    /**
     * Persists only the unless-event triggered flag, matched by its database row id.
     */
    public synchronized int updateCampaignEvent(CampaignTriggerEvent event) {
        final ContentValues values = new ContentValues();
        values.put("unless_event_triggered", event.isUnlessEventTriggered());
        String selection = "_id=?";
        String[] selectionArgs = {String.valueOf(event.getDatabaseId())};

        return getDb().update("events", values, selection, selectionArgs);
    }

    /**
     * Looks up by campaign identifier with limit 1. The trigger conf is loaded after the cursor is
     * closed, and it is attempted even for campaigns without a trigger; those get a null conf and
     * a debug log.
     */
    @Nullable
    public synchronized Campaign getCampaign(String id) {
        String selection = "identifier = ?";
        String[] selectionArgs = {id};

        Cursor cursor = getDb().query("campaigns",
                Contracts.CampaignEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "1");

        Campaign campaign = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    campaign = mStorageUtils.getCampaign(cursor, mMessageHandler);
                } else {
                    logger.d("Cannot retrieve campaign : " + id);
                }
            } finally {
                cursor.close();
            }

            if (campaign != null) {
                campaign.setTriggerConf(getTriggerConfForCampaign(campaign));
            }
        }

        return campaign;
    }

    /**
     * Selects campaigns whose window contains the current time and that are not viewed, newest
     * first. For example, start 1000, end 5000 and now 3000 is included, while now 6000 is not.
     * Trigger confs are not loaded here.
     */
    public synchronized List<Campaign> getCurrentCampaigns() {
        List<Campaign> campaigns = new ArrayList<>();

        String selection = "start_date <= ? AND end_date >= ? AND viewed = 0";
        String now = Long.toString(new Date().getTime());
        String[] selectionArgs = {now, now};
        final String orderBy = "_id DESC";

        Cursor cursor = getDb().query("campaigns",
                Contracts.CampaignEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                orderBy);


        if (cursor != null) {
            try {
                campaigns = getCampaignListFromCursor(cursor);
            } finally {
                cursor.close();
            }

        }

        return campaigns;
    }


    /**
     * The same window filter, narrowed by has_trigger. Trigger confs are attached only when
     * withTrigger is true, since campaigns without triggers have none stored.
     */
    public synchronized List<Campaign> getCurrentCampaigns(boolean withTrigger) {
        List<Campaign> campaigns = new ArrayList<>();

        String selection = "start_date <= ? AND end_date >= ? AND viewed = 0 AND has_trigger = ?";
        String now = Long.toString(new Date().getTime());
        String[] selectionArgs = {now, now, withTrigger ? "1" : "0"};
        final String orderBy = "_id DESC";

        Cursor cursor = getDb().query("campaigns",
                Contracts.CampaignEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                orderBy);


        if (cursor != null) {
            try {
                campaigns = getCampaignListFromCursor(cursor);
            } finally {
                cursor.close();
            }

            if (withTrigger) {
                for (Campaign campaign : campaigns) {
                    campaign.setTriggerConf(getTriggerConfForCampaign(campaign));
                }
            }
        }

        return campaigns;
    }

    /**
     * Looks up by row id. Unlike the identifier overload, this one loads the trigger conf only
     * when the campaign reports hasTrigger.
     */
    public synchronized Campaign getCampaign(long id) {
        Campaign campaign = null;
        String selection = "_id == ?";
        String[] selectionArgs = {Long.toString(id)};
        final String orderBy = "_id DESC";

        Cursor cursor = getDb().query("campaigns",
                Contracts.CampaignEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                orderBy,
                "1");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    campaign = mStorageUtils.getCampaign(cursor, mMessageHandler);

                    if (campaign != null && campaign.hasTrigger()) {
                        campaign.setTriggerConf(getTriggerConfForCampaign(campaign));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return campaign;
    }



    /**
     * Rows StorageUtils cannot turn into a campaign are skipped, so the list can be shorter than
     * the cursor.
     */
    private List<Campaign> getCampaignListFromCursor(Cursor cursor) {
        ArrayList<Campaign> campaigns = new ArrayList<>();
        while (cursor.moveToNext()) {
            Campaign campaign = mStorageUtils.getCampaign(cursor, mMessageHandler);
            if (campaign != null) {
                campaigns.add(campaign);
            }
        }

        return campaigns;
    }

    /**
     * Reads only the first conf row for the campaign and then fills its triggers, geofencing areas
     * and unless event, each queried by the conf's database id. Returns null when no conf row
     * exists.
     */
    private CampaignTriggerConf getTriggerConfForCampaign(Campaign campaign) {
        String selection = "campaign_identifier = ?";
        String[] selectionArgs = {campaign.getIdentifier()};

        Cursor cursor = getDb().query("triggers_confs",
                Contracts.CampaignTriggerConfEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "1");

        CampaignTriggerConf triggerConf = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    triggerConf = mStorageUtils.getTriggerConf(cursor);

                    if (triggerConf != null) {
                        triggerConf.setCampaignTriggers(getTriggersForTriggerConf(campaign, triggerConf));
                        triggerConf.setGeofencingAreas(getGeofencingAreaForTriggerConf(triggerConf));
                        triggerConf.setUnlessEvent(getUnlessEventForTriggerConf(triggerConf));
                    }
                } else {
                    logger.d("Cannot retrieve trigger conf for campaign : " + campaign.getIdentifier());
                }
            } finally {
                cursor.close();
            }
        }

        return triggerConf;
    }

    /**
     * Runs one extra query per trigger to fetch its event confs. The campaign is passed down so
     * each event can reference it.
     */
    private List<CampaignTrigger> getTriggersForTriggerConf(Campaign campaign, CampaignTriggerConf triggerConf) {
        List<CampaignTrigger> triggers = new ArrayList<>();

        String selection = "trigger_conf_identifier = ?";
        String[] selectionArgs = {String.valueOf(triggerConf.getDatabaseId())};

        final Cursor cursor = getDb().query("triggers",
                Contracts.CampaignTriggerEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                triggers = getTriggerListFromCursor(cursor);
                for (CampaignTrigger trigger : triggers) {
                    trigger.setEventConfs(getEventConfsForTrigger(campaign, trigger));
                }
            } finally {
                cursor.close();
            }
        }

        return triggers;
    }

    /**
     * Every geofencing area stored under this conf's row id; an empty list when there are none.
     */
    private List<CampaignGeofencingArea> getGeofencingAreaForTriggerConf(CampaignTriggerConf triggerConf) {
        List<CampaignGeofencingArea> geofencingAreas = new ArrayList<>();

        String selection = "trigger_conf_identifier = ?";
        String[] selectionArgs = {String.valueOf(triggerConf.getDatabaseId())};

        final Cursor cursor = getDb().query("geofencing_areas",
                Contracts.CampaignGeofencingAreaEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                geofencingAreas = getGeofencingAreaListFromCursor(cursor);
            } finally {
                cursor.close();
            }

        }

        return geofencingAreas;
    }

    private List<CampaignGeofencingArea> getGeofencingAreaListFromCursor(Cursor cursor) {
        ArrayList<CampaignGeofencingArea> geofencingAreas = new ArrayList<>();
        while (cursor.moveToNext()) {
            geofencingAreas.add(mStorageUtils.getGeofencingArea(cursor));
        }

        return geofencingAreas;
    }

    /**
     * Only the first unless_event row for the conf is used. Returns null when there is none, and
     * the trigger conf then holds a null unless event.
     */
    private CampaignTriggerUnlessEvent getUnlessEventForTriggerConf(CampaignTriggerConf triggerConf) {

        String selection = "trigger_conf_identifier = ?";
        String[] selectionArgs = {String.valueOf(triggerConf.getDatabaseId())};

        final Cursor cursor = getDb().query("unless_event",
                Contracts.CampaignTriggerConfUnlessEventEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        CampaignTriggerUnlessEvent unlessEvent = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    unlessEvent = mStorageUtils.getUnlessEvent(cursor);
                    // Its events are fetched by the unless event's own row id, not by the conf id.
                    unlessEvent.setEvents(getEventsForUnlessEvent(unlessEvent));
                }
            } finally {
                cursor.close();
            }


        }

        return unlessEvent;
    }

    /**
     * One trigger per row, built by StorageUtils, with no null filtering.
     */
    private List<CampaignTrigger> getTriggerListFromCursor(Cursor cursor) {
        ArrayList<CampaignTrigger> triggers = new ArrayList<>();
        while (cursor.moveToNext()) {
            triggers.add(mStorageUtils.getTrigger(cursor));
        }

        return triggers;
    }

    /**
     * Each event conf gets its single event through one more query, so a trigger with n confs
     * costs n + 1 queries.
     */
    private List<CampaignTriggerEventConf> getEventConfsForTrigger(Campaign campaign, CampaignTrigger trigger) {
        List<CampaignTriggerEventConf> eventConfs = new ArrayList<>();

        String selection = "trigger_identifier = ?";
        String[] selectionArgs = {String.valueOf(trigger.getDatabaseId())};

        final Cursor cursor = getDb().query("event_conf",
                Contracts.CampaignEventConfEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                eventConfs = getEventConfListFromCursor(cursor);

                for (CampaignTriggerEventConf eventConf : eventConfs) {
                    eventConf.setEvent(getEventForEventConf(campaign, eventConf));
                }
            } finally {
                cursor.close();
            }
        }

        return eventConfs;
    }

    private List<CampaignTriggerEventConf> getEventConfListFromCursor(Cursor cursor) {

        ArrayList<CampaignTriggerEventConf> eventConfs = new ArrayList<>();

        while (cursor.moveToNext()) {
            eventConfs.add(mStorageUtils.getEventConf(cursor));
        }

        return eventConfs;
    }

    /**
     * is_unless_event = 0 keeps this from picking up an unless event that shares the same parent
     * id value. Only the first match is used, and it is linked back to the campaign. Returns null
     * (logged) when there is no event.
     */
    private CampaignTriggerEvent getEventForEventConf(Campaign campaign, CampaignTriggerEventConf eventConf) {
        String selection = "event_conf_identifier = ? AND is_unless_event = ?";
        String[] selectionArgs = {String.valueOf(eventConf.getDatabaseId()), String.valueOf(0)};

        Cursor cursor = getDb().query("events",
                Contracts.CampaignEventEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "1");

        CampaignTriggerEvent event = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    event = mStorageUtils.getEvent(cursor);
                    event.setCampaign(campaign);
                } else {
                    logger.d("Cannot retrieve event for event conf : " + eventConf.getDatabaseId());
                }
            } finally {
                cursor.close();
            }
        }

        return event;
    }

    /**
     * Returns the name of the first event whose detail_string matches exactly, or null when none
     * matches.
     */
    public synchronized String getTriggerEventName(String detail_string) {
        String result = null;

        String selection = "detail_string =  ? ";
        String[] selectionArgs = {detail_string};

        final Cursor cursor = getDb().query("events",
                Contracts.CampaignEventEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null,
                "1");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    result = cursor.getString(
                            cursor.getColumnIndex("name"));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The is_unless_event = 1 condition is needed because event_conf_identifier is shared by two
     * kinds of parent. For example, event_conf row 3 and unless_event row 3 both store 3 there,
     * and only the flag separates their events.
     */
    private List<CampaignTriggerEvent> getEventsForUnlessEvent(CampaignTriggerUnlessEvent unlessEvent) {
        List<CampaignTriggerEvent> events = new ArrayList<>();

        String
                selection = "event_conf_identifier = ? AND is_unless_event = ?";
        String[] selectionArgs = {String.valueOf(unlessEvent.getDatabaseId()), String.valueOf(1)};

        final Cursor cursor = getDb().query("events",
                Contracts.CampaignEventEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                events = getEventListFromCursor(cursor);
            } finally {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * One event per row, with no null filtering and without setting the campaign, unlike
     * getEventForEventConf.
     */
    private List<CampaignTriggerEvent> getEventListFromCursor(Cursor cursor) {
        ArrayList<CampaignTriggerEvent> events = new ArrayList<>();

        while (cursor.moveToNext()) {
            events.add(mStorageUtils.getEvent(cursor));
        }

        return events;
    }

    /**
     * The result reflects only the campaign row. Child rows are removed only when the passed
     * object reports hasTrigger, and that deletion's outcome is not reported.
     */
    public synchronized boolean deleteCampaign(Campaign campaign) {
        boolean deleted = true;

        String whereClause = "identifier=?";
        String[] whereArgs = {String.valueOf(campaign.getIdentifier())};

        if (getDb().delete("campaigns", whereClause, whereArgs) == 0) {
            deleted = false;
        }

        if (campaign.hasTrigger()) {
            deleteCampaignTriggers(campaign);
        }

        return deleted;
    }

    /**
     * Keyed by campaign identifier; a later row with the same identifier replaces the earlier one
     * and is logged. Trigger confs are loaded for every campaign, and unconvertible rows are
     * skipped.
     */
    public synchronized Map<String, Campaign> getAllCampaigns() {
        Map<String, Campaign> campaigns = new HashMap<>();

        final Cursor cursor = getDb().query("campaigns",
                null,
                null,
                null,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Campaign campaign = mStorageUtils.getCampaign(cursor, mMessageHandler);
                    if (campaign != null) {
                        campaign.setTriggerConf(getTriggerConfForCampaign(campaign));
                        Campaign campaignAdded = campaigns.put(campaign.getIdentifier(), campaign);
                        if (campaignAdded != null) {
                            logger.d("Found problem with adding a campaign. A previously campaign was added. It will overwrite the campaign");
                        }
                    } else {
                        logger.d("Error found, could not fetch the campaign from Database.");
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return campaigns;
    }

    /**
     * Removes the campaign's rows from all six child tables by campaign_identifier. No row-id
     * lookups are needed, so the order of deletes does not matter. Returns true when any row was
     * removed.
     */
    private boolean deleteCampaignTriggers(Campaign campaign) {
        String[] whereArgs = {String.valueOf(campaign.getIdentifier())};
        int result = 0;

        result += getDb().delete("triggers_confs", "campaign_identifier=?", whereArgs);
        result += getDb().delete("unless_event", "campaign_identifier=?", whereArgs);
        result += getDb().delete("triggers", "campaign_identifier=?", whereArgs);
        result += getDb().delete("event_conf", "campaign_identifier=?", whereArgs);
        result += getDb().delete("events", "campaign_identifier=?", whereArgs);
        result += getDb().delete("geofencing_areas", "campaign_identifier=?", whereArgs);

        return result != 0;
    }


    private void resetCampaignTriggers(Campaign campaign) {
        final String[] selectionArgs = {String.valueOf(campaign.getIdentifier())};

        // Reseting event conf

        final ContentValues eventValues = new ContentValues();
        eventValues.put("count", 0);
        final String eventSelection = "campaign_identifier=?";
        getDb().update("event_conf", eventValues, eventSelection, selectionArgs);

        // Reseting unless events

        final ContentValues unlessEventValues = new ContentValues();
        // This update covers every event of the campaign, including those that are not unless
        // events.
        unlessEventValues.put("unless_event_triggered", 0);
        final String unlessEventSelection = "campaign_identifier=?";
        getDb().update("events", unlessEventValues, unlessEventSelection, selectionArgs);
    }

    /**
     * Each attribute is deleted by key, customer id and action type, so other rows sharing those
     * three fields also go. For example, two "add" rows for one key with different values are both
     * removed.
     */
    public synchronized void deleteAttributes(List<FAAttribute> attributes) {
        for (FAAttribute attribute : attributes) {
            deleteAttribute(attribute);
        }
    }

    /**
     * Removes every stored attribute for all customers.
     */
    public synchronized void clearAttributes() {
        getDb().delete("user_attribute", null, null);
    }

    /**
     * Used by save for attributes whose isSet is false and by deleteAttributes. Android rejects
     * null selection arguments with an exception, so a null key, customer id or action type makes
     * this throw.
     */
    private void deleteAttribute(FAAttribute attribute) {
        String whereClause = "attribute_key = ? and  customer_id = ? and  action_type =  ?   ";

        String[] whereArgs = {attribute.getAttributeKey(), attribute.getCustomerId(), attribute.getActionType()};
        getDb().delete("user_attribute", whereClause, whereArgs);
    }

    /**
     * Removes the key for this user across every action type.
     */
    public synchronized void deleteAttribute(String key, String userId) {
        String whereClause = "attribute_key = ? and  customer_id = ?   ";

        String[] whereArgs = {key, userId};
        getDb().delete("user_attribute", whereClause, whereArgs);
    }

    /**
     * Removes the key for this user and one action type, whatever value is stored.
     */
    public synchronized void deleteAttribute(String key, String userId, Action action) {
        String whereClause = "attribute_key = ? and  customer_id = ? and  action_type =  ?   ";

        String[] whereArgs = {key, userId, action.getAction()};
        getDb().delete("user_attribute", whereClause, whereArgs);
    }

    // Deletes only the entry holding the given value
    public synchronized void deleteAttribute(String key, String userId, Action action, String value) {
        // The value is compared as text, since save stores String.valueOf of it; pass "42" to
        // remove a stored 42.
        String whereClause = "attribute_key = ? and  customer_id = ? and  attribute_value = ? and  action_type =  ?   ";

        String[] whereArgs = {key, userId, value, action.getAction()};
        getDb().delete("user_attribute", whereClause, whereArgs);
    }

    /**
     * Unlike getCurrentCampaigns, start_date is not checked here, so template campaigns that have
     * not started yet are included before InAppTemplateCampaign.filter narrows the list. Trigger
     * confs are not loaded.
     */
    public synchronized List<InAppTemplateCampaign> loadInAppTemplateCampaigns() {
        List<InAppTemplateCampaign> filter = new ArrayList<>();
        String
                selection = "type  =  ? AND end_date >= ? AND viewed = 0";
        String now = Long.toString(new Date().getTime());
        String[] selectionArgs = {"faiatemplate", now};
        final String orderBy = "_id DESC";

        Cursor cursor = getDb().query("campaigns",
                Contracts.CampaignEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                orderBy);


        if (cursor != null) {
            try {
                filter = InAppTemplateCampaign.filter(getCampaignListFromCursor(cursor));
            } finally {
                cursor.close();
            }

        }
        return filter;
    }


    /**
     * @param state the new state of the messages
     * @param ids   the ids of the messages to update
     */
    public synchronized void markAsRead(int state, String... ids) {

        final ContentValues contentValues = new ContentValues();
        contentValues.put("state", state);

        // Issues one update per id with the same values. Unknown ids change nothing, and an empty
        // id list makes no call at all.
        final String selection = "id = ? ";

        for (String itemId : ids) {
            final String[] selectionArgs = {String.valueOf(itemId)};
            getDb().update("fa_push_message",
                    contentValues,
                    selection,
                    selectionArgs);
        }
    }

    /**
     * Issues one delete per id; ids with no matching row are ignored.
     */
    public synchronized void deleteFollowMessage(String... ids) {

        final String selection = "id = ? ";

        for (String itemId : ids) {
            final String[] selectionArgs = {String.valueOf(itemId)};
            getDb().delete("fa_push_message",
                    selection, selectionArgs);
        }
    }


}
