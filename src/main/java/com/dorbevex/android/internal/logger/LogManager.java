package com.dorbevex.android.internal.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class log manager
 */
public class LogManager {

    private static final String PREFERENCES_KEY = "com.norlenor.internal.logger.LogManager.preferences";
    private static final String PASSED_IN_BACKGROUND_AT_KEY = "passedInBackgroundAtMillis";
    private static final String PASSED_IN_BACKGROUND_LOCAL_SESSION_ID_KEY = "passedInBackgroundLocalSessionId";
    /**
     * Expressed in seconds. It is compared against elapsed milliseconds divided by 1000 and
     * multiplied by 1000 for the alarm.
     */
    protected final int maxBackgroundTimeWithinSession;
    @VisibleForTesting
    Session session = null;
    @VisibleForTesting
    final FaLocationManager mFaLocationManager;
    protected RequestWorkerQueue mRequestWorkerQueue;
    protected LogWorkerQueue mLogWorkerQueue;
    private final Context context;
    private boolean foreground;
    private final Database database;
    private final OptInAnalyticsState optInAnalyticsState;
    private final Ln logger = new Ln(getClass());
    private Long passedInBackgroundAtMillis = null;
    private Long passedInBackgroundLocalSessionId = null;
    private PendingIntent closeSessionPendingIntent;
    private String mUserId;

    public LogManager(@NonNull Context context,
                      @NonNull Database database,
                      @NonNull OptInAnalyticsState optInAnalyticsState,
                      int maxBackgroundTimeWithinSession,
                      @NonNull FaLocationManager faLocationManager,
                      @NonNull CampaignTriggerManager campaignTriggerManager,
                      @NonNull CampaignWorkerQueue campaignWorkerQueue,
                      @NonNull GeofencingLocationRegister mGeofencingLocationRegister,
                      @NonNull RequestWorkerQueue requestWorkerQueue) {
        this.context = context;
        this.database = database;
        this.optInAnalyticsState = optInAnalyticsState;
        mUserId = Configuration.getUserId();
        this.maxBackgroundTimeWithinSession = maxBackgroundTimeWithinSession;

        mFaLocationManager = faLocationManager;
        mLogWorkerQueue = new LogWorkerQueue(faLocationManager, database, campaignTriggerManager, campaignWorkerQueue, optInAnalyticsState, mGeofencingLocationRegister, this, requestWorkerQueue);

        mRequestWorkerQueue = requestWorkerQueue;
        mRequestWorkerQueue.setLogManager(this);
    }


    public void restorePreviousSession() {
        loadState();
        // Both markers are written together when the app goes to the background. If either is
        // missing, there is nothing to restore.
        if (passedInBackgroundLocalSessionId != null && passedInBackgroundAtMillis != null) {
            session = database.getSession(passedInBackgroundLocalSessionId);

            // Whole seconds spent in the background. For example, 95,400 ms gives 95, and with a
            // 60 s limit the restored session is closed.
            Long timeElapsed = (TimeUtils.getCurrentTimeMillis() - passedInBackgroundAtMillis) / 1000;
            if (timeElapsed > maxBackgroundTimeWithinSession) {
                closeSession();
            }
        }
        // The markers are cleared after one use, so a later restore cannot close or reuse the same
        // session again.
        passedInBackgroundLocalSessionId = null;
        passedInBackgroundAtMillis = null;
        saveState();
        logger.d("Session loaded " + (session != null ? session.toString() : null));
    }

    private void loadState() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        passedInBackgroundAtMillis = preferences.getLong(PASSED_IN_BACKGROUND_AT_KEY, 0);
        // 0 is the default for a missing key, so a stored 0 also reads as no value. saveState
        // removes keys instead of writing 0.
        if (passedInBackgroundAtMillis == 0) {
            // If the value is 0, it is considered as null
            passedInBackgroundAtMillis = null;
        }
        passedInBackgroundLocalSessionId = preferences.getLong(PASSED_IN_BACKGROUND_LOCAL_SESSION_ID_KEY, 0);
        if (passedInBackgroundLocalSessionId == 0) {
            // If the value is 0, it is considered as null
            passedInBackgroundLocalSessionId = null;
        }

    }

    private void saveState() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        if (passedInBackgroundAtMillis == null) {
            preferencesEditor.remove(PASSED_IN_BACKGROUND_AT_KEY);
        } else {
            preferencesEditor.putLong(PASSED_IN_BACKGROUND_AT_KEY, passedInBackgroundAtMillis);
        }

        if (passedInBackgroundLocalSessionId == null) {
            preferencesEditor.remove(PASSED_IN_BACKGROUND_LOCAL_SESSION_ID_KEY);
        } else {
            preferencesEditor.putLong(PASSED_IN_BACKGROUND_LOCAL_SESSION_ID_KEY, passedInBackgroundLocalSessionId);
        }
        preferencesEditor.apply();
    }

    @NonNull
    public synchronized Session getSession() {
        if (session == null) {
            // Every log call goes through here, so logging with no current session starts one.
            startNewSession();
        }

        return session;
    }

    public synchronized boolean isForeground() {
        return foreground;
    }

    @VisibleForTesting
    boolean validateAndSave(Log log) {
        boolean result = log.isValid();

        if (result) {
            // A log is saved when analytics opt-in is given, or when the log itself reports the
            // user opting out, so that event can still be recorded.
            if (optInAnalyticsState.getOptInAnalytics() || log.isUserOptedOut()) {
                result = database.save(log);
            } else {
                logger.d("User is opt-out analytics, the following log will not be sent to server :\n" + log.toString());
            }
            // Background processing runs only for a valid log whose save did not return false.
            if (result) {
                mLogWorkerQueue.processLogInBackground(log);
            }
        }

        return result;
    }

    private boolean log(Date date, Log.Type type, String identifier) {
        Log log = Log.create(getSession(), type, date, identifier, getUserId());
        return validateAndSave(log);
    }

    private boolean log(Log.Type type, String identifier, JSONObject details) {
        Log log = Log.create(getSession(), type, new Date(), identifier, details, getUserId());
        return validateAndSave(log);
    }

    private boolean log(Log.Type type, String identifier, Map details) {
        Log log = Log.create(getSession(), type, new Date(), identifier, details, getUserId());
        return validateAndSave(log);
    }

    private boolean log(Log.Type type, String identifier, String details) {
        Log log = Log.create(getSession(), type, new Date(), identifier, details, getUserId());
        return validateAndSave(log);
    }

    private boolean log(Log.Type type, String identifier) {
        return log(new Date(), type, identifier);
    }

    public boolean logLocation(Location location) {
        // A null location returns false and logs nothing.
        return location != null && logLocation(location.getLatitude(), location.getLongitude());
    }

    public boolean logLocation(double latitude, double longitude) {
        String details = latitude + "," + longitude;
        Location location = mFaLocationManager.createLocation(latitude, longitude);
        // Short-circuit order matters. An invalid location is neither logged nor saved, and the
        // location is saved only after its log succeeded.
        return mFaLocationManager.isLocationValidFromNorleNorConditions(location) &&
                log(Log.Type.AUTOMATIC, "FALogNameLocation", details) &&
                mFaLocationManager.saveLocation(location);
    }

    public void forceNewSession() {
        closeSession();
        logger.d("Starting a new session");
        startNewSession();
    }

    public void startNewSessionWithOptIn() {
        startNewSession();
    }

    /**
     * If the session has been started once the opt-in has been given, a session is log and sent to server.
     *
     */
    @AnyThread
    private void startNewSession() {
        Session session = new Session(maxBackgroundTimeWithinSession);
        if (optInAnalyticsState.getOptInAnalytics()) {
            logger.d("New current session : " + session);
            mLogWorkerQueue.addSessionInBackground(session);
        }
        // These run whether or not analytics opt-in is given.
        mRequestWorkerQueue.notifyPendingActionAdded(true);
        mRequestWorkerQueue.loadCampaignsInBackground(true);
        // Must be set before the start-session log below. Otherwise log would call getSession,
        // which would start another session and recurse.
        this.session = session;

        log(session.getStartDate(), Log.Type.SYSTEM, "FALogNameStartSession");

        // The location arrives asynchronously and is logged into whatever session is current at
        // that time.
        mFaLocationManager.getLastKnownLocationAsynchronously(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    logLocation(location.getLatitude(), location.getLongitude());
                }
            }
        });
    }

    public void closeSessionsWithOptOut() {
        Date date = new Date();
        // Logged before closing so the opt-out event belongs to the session being closed.
        log(date, Log.Type.SYSTEM, "FALogNameUserOptedOut");

        closeSession();
    }

    public synchronized void closeSession() {
        logger.d("closing session");
        // Cancelling first keeps a pending alarm from closing the session started next.
        cancelEndSessionAlarm();
        mLogWorkerQueue.closeSessionsInBackground();
        // A null session makes the next getSession start a fresh one.
        session = null;
    }

    /**
     * Call this method with {@code true} when your app's first {@link android.app.Activity}
     * the primary Activity of your app is resumed, and with {@code false} when your app's
     * last {@link android.app.Activity} the primary Activity of your app is suspended.
     *
     * @param foreground whether the app's main activity is in foreground or not
     */
    public void setSessionForeground(boolean foreground) {
        // Repeated calls with the same state do nothing, so no duplicate enter or leave logs are
        // written.
        if (this.foreground != foreground) {
            this.foreground = foreground;

            if (foreground) {
                Configuration.updateNotificationSettingsAuthorization();

                // Returning to the foreground clears the background markers and the alarm. Neither
                // restorePreviousSession nor the broadcast can then close the current session.
                passedInBackgroundLocalSessionId = null;
                passedInBackgroundAtMillis = null;
                saveState();
                cancelEndSessionAlarm();

                // The app launch count is only incremented when there is no current session.
                if (session != null) {
                    mRequestWorkerQueue.loadCampaignsInBackground(true);
                } else {
                    Configuration.incrementAppLaunchCount();
                }
                log(Log.Type.AUTOMATIC, "FALogNameEnterForeground");
            } else {
                // Logging first guarantees a session exists, because log goes through getSession.
                // The session id saved below is therefore normally not null.
                log(Log.Type.AUTOMATIC, "FALogNameEnterBackground");

                passedInBackgroundAtMillis = TimeUtils.getCurrentTimeMillis();
                passedInBackgroundLocalSessionId = session != null ? session.getLocalId() : null;
                saveState();

                // If the app stays in the background past the limit, the broadcast fires and the
                // session is closed.
                setEndSessionAlarm(maxBackgroundTimeWithinSession);
            }
        }
    }

    public void startSessionIfNecessary() {
        // Applies only to background starts with no session. The alarm closes this session unless
        // the app comes to the foreground first.
        if (!foreground && session == null) {
            forceNewSession();
            setEndSessionAlarm(maxBackgroundTimeWithinSession);
        }
    }

    /**
     * Returns the current user id.
     */
    public synchronized String getUserId() {
        return mUserId;
    }

    /**
     * If there is a previous userId, closes the current session and start a new one with the new userId
     *
     * @param userId
     */
    public synchronized void changeUserId(@NonNull final String userId) {
        final String previousUserId = mUserId;
        // An empty user id is treated as null.
        String finalUserId = TextUtils.isEmpty(userId) ? null : userId;
        // The session is not restarted when there was no previous id, the id is being cleared, it
        // is unchanged, or no session is open. Clearing the id here keeps the session, unlike
        // unsetUserId.
        if (previousUserId == null || finalUserId == null || finalUserId.equals(previousUserId) || session == null) {
            mUserId = finalUserId;
        } else {
            final String finalUserId2 = finalUserId;
            // Until the posted runnable runs, session is null, so a log call in between starts a
            // session under the old user id.
            closeSession();

            mLogWorkerQueue.postRunnableOnQueue(new Runnable() {
                @Override
                public void run() {
                    setUserId(finalUserId2);
                    startNewSession();
                }
            });
        }
    }

    /**
     * If there is a former userId, close session
     * and start a new one, passing new userId as null
     */
    public synchronized void unsetUserId() {
        if (mUserId != null) {
            closeSession();
            mLogWorkerQueue.postRunnableOnQueue(new Runnable() {
                @Override
                public void run() {
                    setUserId(null);
                    startNewSession();
                }
            });
        }
    }

    /**
     * Set userId
     *
     * @param userId
     */
    synchronized private void setUserId(String userId) {
        mUserId = userId;
    }

    private void setEndSessionAlarm(int timeout) {
        logger.d("Set an end session alarm with a delay of " + timeout + "s");

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getCloseSessionPendingIntent();
        // Timeout is in seconds, so 1800 adds 1,800,000 ms. The multiplication is done in int
        // before widening to long.
        long targetAlarm = TimeUtils.getCurrentTimeMillis() + timeout * 1000;
        if (alarm != null) {
            // From API 19 on, set may be delivered inexactly. RTC_WAKEUP wakes the device when it
            // fires.
            alarm.set(AlarmManager.RTC_WAKEUP, targetAlarm, pendingIntent);
        }
    }

    private void cancelEndSessionAlarm() {
        logger.d("Cancel any end session alarm");

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getCloseSessionPendingIntent();
        if (alarm != null) {
            alarm.cancel(pendingIntent);
        }
    }

    private PendingIntent getCloseSessionPendingIntent() {
        // The same PendingIntent is reused so that cancel matches the one passed to set.
        if (closeSessionPendingIntent == null) {
            Intent intent = FaSdkReceiver.getBroadCastIntent(context, "com.dorbevex.android.session");
            // When first created, FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent,
            // such as one left by an earlier process.
            closeSessionPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return closeSessionPendingIntent;
    }

    /**
     * Create and store a {@link Log} of type
     * {@link Log.Type#AUTOMATIC} telling that the campaign was received.
     *
     * @param campaign {@link Campaign}
     */
    public void logDidReceiveTheCampaign(Campaign campaign) {

        if (campaign != null) {
            log(Log.Type.AUTOMATIC, "FALogNameDidReceiveTheCampaign",
                    campaign.getIdentifier());
        }
    }

    /**
     * Create and store a {@link Log} of type
     * {@link Log.Type#AUTOMATIC} reporting a zip slip vulnerability.
     *
     * @param details details of the vulnerability
     */
    public void logZipSlipVulnerability(Map<String, String> details) {

        if (details != null) {
            log(Log.Type.AUTOMATIC, "FALogNameZipSlipVulnerability",
                    new JSONObject(details));
        }
    }

    public void logInAppDisplayed(String campaignId) {
        log(Log.Type.AUTOMATIC, "FALogNameInAppDisplayed", campaignId);
    }

    /**
     * Logs a campaign action described by the given map.
     *
     * @param map
     */
    public void logCampaignAction(Map<String, String> map) {
        log(Log.Type.AUTOMATIC, "FALogNameCampaignAction", map);
    }

    /**
     * Dismiss the in-app by clicking on the background.
     * The details only hold the campaignIdentifier.
     *
     * @param campaignIdentifier
     */
    public void logInAppDismissed(String campaignIdentifier) {
        log(Log.Type.AUTOMATIC, "FALogNameInAppDismissed", campaignIdentifier);
    }

    /**
     * Dismiss the in-app by clicking on the button.
     * The Map has one key-value :
     * - <campaignIdentifier>  : buttonIdentifier
     *
     * @param campaignIdentifier
     * @param buttonIdentifier
     */
    public void logInAppDismissed(String campaignIdentifier, String buttonIdentifier) {

        Map<String, String> map = new HashMap<>(1);
        // The campaign identifier is the key and the button identifier is the value.
        map.put(campaignIdentifier, buttonIdentifier);

        log(Log.Type.AUTOMATIC, "FALogNameInAppDismissed", map);
    }

    public void logEvaluationBoosterPosPressed(String buttonIdentifier) {
        log(Log.Type.AUTOMATIC, "FALogNameInAppEvaluationPosPressed", buttonIdentifier);
    }

    public void logEvaluationBoosterNegPressed(String buttonIdentifier) {
        log(Log.Type.AUTOMATIC, "FALogNameInAppEvaluationNegPressed", buttonIdentifier);
    }

    public void logPushOpened(String detail) {
        log(Log.Type.AUTOMATIC, "FALogNameApplicationOpenedFromPushMessage", detail);
    }

    /**
     * Add push opened log.
     *
     * @param campaignIdentifier
     * @param actionIdentifier
     */
    public void logPushOpened(String campaignIdentifier, String actionIdentifier) {
        Map<String, String> details = new HashMap<>(2);
        details.put("campaign_identifier", campaignIdentifier);
        details.put("alertIdentifier", actionIdentifier);
        log(Log.Type.AUTOMATIC, "FALogNameApplicationOpenedFromPushMessage", details);
    }

    public void logEvaluationRatePressed(String campaignIdentifier) {
        log(Log.Type.AUTOMATIC, "FALogNameInAppEvaluationRatePressed", campaignIdentifier);
    }

    public void logCrash(JSONObject details) {
        log(Log.Type.SYSTEM, "FALogNameCrash", details);
    }

    public void logTriggerReached(String campaignIdentifier) {
        log(Log.Type.AUTOMATIC, "FALogNameTriggersReached", campaignIdentifier);
    }

    public void logUnlessConditionsReached(String campaignIdentifier) {
        log(Log.Type.AUTOMATIC, "FALogNameUnlessConditionsReached", campaignIdentifier);
    }

    public void logUserExitedArea(String campaignIdentifier) {
        log(Log.Type.AUTOMATIC, "FALogNameUserExitedArea", campaignIdentifier);
    }

    public void logUserEnteredArea(String campaignIdentifier) {
        log(Log.Type.AUTOMATIC, "FALogNameUserEnteredArea", campaignIdentifier);
    }

    /**
     * Add custom log, its type is set to {@link Log.Type#CUSTOM}.
     *
     * @param t      name of the log
     * @param detail details of the log, can be <code>null</code>
     */
    public boolean logEvent(String t, String detail) {
        return log(Log.Type.CUSTOM, t, detail);
    }

    /**
     * Add custom log, its type is set to {@link Log.Type#CUSTOM}.
     *
     * @param t    name of the log
     * @param data key value details attached to the log, can be <code>null</code>
     */
    public boolean logEvent(String t, Map<String, String> data) {
        return log(Log.Type.CUSTOM, t, data);
    }

    /**
     * Add custom log, its type is set to {@link Log.Type#CUSTOM}.
     *
     * @param t name of the log
     */
    public boolean logEvent(String t) {
        return log(Log.Type.CUSTOM, t);
    }

    /**
     * Create automatic log added when a push is received
     *
     * @param campaignIdentifier campaignIdentifier
     */
    public void logPushMessageReceived(@NonNull String campaignIdentifier) {
        log(Log.Type.AUTOMATIC, "FALogNamePushMessageReceived", campaignIdentifier);
    }

    /**
     * Add error log, its type is set to {@link Log.Type#ERROR}.
     *
     * @param error name of the error log
     */
    public boolean logError(String error) {
        return log(Log.Type.ERROR, error);
    }

    public boolean logSdkError(String campaignId, String message) {
        Map<String, String> details = new HashMap<>(2);
        details.put("campaignId", campaignId);
        details.put("type", message);
        // Goes through the Map overload of logError with the ERROR type.
        return logError("FALogNameSDKError", details);
    }

    /**
     * Add error log, its type is set to {@link Log.Type#ERROR}.
     *
     * @param error  name of the error log
     * @param detail details of the log, can be <code>null</code>
     */
    public boolean logError(String error, String detail) {
        return log(Log.Type.ERROR, error, detail);
    }

    /**
     * Add error log, its type is set to {@link Log.Type#ERROR}.
     *
     * @param error name of the error log
     * @param data  key value details attached to the log, can be <code>null</code>
     */
    public boolean logError(String error, Map<String, String> data) {
        return log(Log.Type.ERROR, error, data);
    }

    public Log createEndSessionLog(Session sessionToClose, Date endSessionDate) {
        // Only builds the log: nothing is validated or saved. It takes the current user id rather
        // than the one in use when the session started.
        return Log.create(sessionToClose, Log.Type.SYSTEM, endSessionDate, "FALogNameEndSession", getUserId());
    }

}
