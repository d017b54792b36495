/*
 * Runs the SDK's network work one message at a time on a private HandlerThread. Public methods
 * post Action messages, and handleMessage runs each one only after two checks pass: the last
 * successful authentication must be under 4 hours old (otherwise it re-authenticates first), and
 * Configuration must allow requests. executePendingActions runs a batch of retriable jobs: a
 * pending campaign load, session ids, log upload, attributes, stored GDPR requests and the push
 * token. If any job reports failure, enablePendingAlarm schedules a delayed
 * EXECUTE_PENDING_ACTIONS message. The jobs share the alarmSet flag and two values in the
 * "dorbevex_pending" preferences: the last-execution time and the authentication timestamp.
 */
package com.dorbevex.android.internal.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.norlenor.internal.OptInHeapDumpState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.crash.HeapDumpManager;
import com.dorbevex.android.internal.fcm.TokenManager;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.PrefsUtils;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestWorkerQueue implements Handler.Callback {
    private static final Ln logger = new Ln(RequestWorkerQueue.class);

    private final Context mContext;
    private final Database mDatabase;
    private final CampaignWorkerQueue mCampaignWorkerQueue;
    private final UrlManager mUrlManager;
    private final SharedPreferences prefs;
    private final TokenManager mTokenManager;
    private final RequestManager mRequestManager;
    private final InboxManager mInboxManager;
    private final AttributeManager mAttributeManager;
    private final OptInHeapDumpState mOptInHeapDumpState;
    private final HeapDumpManager mHeapDumpManager;
    private final GeofencingLocationRegister mGeofencingLocationRegister;
    /**
     * Time in milliseconds of the last successful authentication. It defaults to 0 when nothing is
     * stored, so the first handled message always re-authenticates, because now minus 0 exceeds
     * the 4-hour window.
     */
    private Long timeStampAuthentication;
    /**
     * Bound to the private thread's looper, so every Action message, delayed or not, is handled on
     * that thread in queue order.
     */
    private final Handler mHandler;
    /**
     * Stays null until setLogManager is called; until then, newly received campaigns are not
     * logged.
     */
    @Nullable
    private LogManager mLogManager;

    /**
     * True once enablePendingAlarm has posted a delayed execution that has not yet run. It is
     * cleared when executePendingActions starts or when that message is dropped, so repeated
     * failures do not stack extra alarms.
     */
    private boolean alarmSet;

    /**
     * Each message's what field is the ordinal of one of these values, and handleMessage compares
     * against those ordinals.
     */
    enum Action {
        PENDING_ADDED,
        EXECUTE_PENDING_ACTIONS,
        LOAD_CAMPAIGNS,
        REGISTER_PUSH_TOKEN,
        HEAP_DUMP,
        INIT_SDK,
        RETRIEVE_DATAWALLET_POLICY,
        REQUEST_GDPR_DATA,
        INIT_INAPP_TEMPLATE_MANAGER
    }

    public RequestWorkerQueue(@NonNull Context context,
                              @NonNull Database database,
                              @NonNull CampaignWorkerQueue campaignWorkerQueue,
                              @NonNull UrlManager urlManager,
                              @NonNull TokenManager tokenManager,
                              @NonNull RequestManager requestManager,
                              @NonNull InboxManager inboxManager,
                              @NonNull AttributeManager attributeManager,
                              @NonNull OptInHeapDumpState optInHeapDumpState,
                              @NonNull HeapDumpManager heapDumpManager,
                              @NonNull GeofencingLocationRegister geofencingLocationRegister) {
        // The thread is started before getLooper is called, because a HandlerThread only provides
        // a looper once it is running.
        final HandlerThread handlerThread = new HandlerThread(getClass().getCanonicalName() + "Thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper(), this);

        mContext = context;
        mDatabase = database;
        mCampaignWorkerQueue = campaignWorkerQueue;

        mUrlManager = urlManager;
        prefs = mContext.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE);
        mTokenManager = tokenManager;
        mRequestManager = requestManager;
        mInboxManager = inboxManager;
        mAttributeManager = attributeManager;
        mOptInHeapDumpState = optInHeapDumpState;
        mHeapDumpManager = heapDumpManager;
        mGeofencingLocationRegister = geofencingLocationRegister;

        // Reads the same preferences file that savePreferences writes, so the authentication time
        // survives a process restart.
        timeStampAuthentication = mContext.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE)
                .getLong("com.dorbevex.prefs.auth.timestamp", 0);

        // Hands this queue to the attribute manager as its request worker.
        mAttributeManager.setRequestWorkerQueue(this);
    }

    public void setLogManager(LogManager logManager) {
        this.mLogManager = logManager;
    }

    public void init() {
        // Posts INIT_SDK with a 3000 ms delay. handleMessage has no branch for it before the
        // completion check, so it simply runs executePendingActions once the authentication and
        // configuration checks pass.
        mHandler.sendEmptyMessageDelayed(Action.INIT_SDK.ordinal(), 3000);
    }

    public void notifyPendingActionAdded(boolean asap) {
        // The boxed asap flag travels in obj. True runs the pending batch at once; false only arms
        // the delayed alarm. Both paths act only when a network is available.
        final Message message = Message.obtain(mHandler, Action.PENDING_ADDED.ordinal());
        message.obj = asap;
        mHandler.sendMessage(message);
    }

    public void executePendingActionsInBackground() {
        // Removes any queued execution, including a delayed retry alarm, so exactly one immediate
        // run is left in the queue.
        mHandler.removeMessages(Action.EXECUTE_PENDING_ACTIONS.ordinal());
        mHandler.sendEmptyMessage(Action.EXECUTE_PENDING_ACTIONS.ordinal());
    }

    public void loadCampaignsInBackground(boolean displayCampaignIfAny) {
        Message message = Message.obtain(mHandler, Action.LOAD_CAMPAIGNS.ordinal());
        // The Boolean stored in obj is cast back in handleMessage, so it must never be left null.
        message.obj = displayCampaignIfAny;
        mHandler.sendMessage(message);
    }

    public void retrieveDataWalletPolicyInBackground() {
        mHandler.sendEmptyMessage(Action.RETRIEVE_DATAWALLET_POLICY.ordinal());
    }

    public void requestGDPRDataInBackground(GDPR gdpr) {
        Message message = Message.obtain(mHandler, Action.REQUEST_GDPR_DATA.ordinal());
        Bundle data = new Bundle();
        // The key must match the one handleMessage uses to read the parcelable back out.
        data.putParcelable("com.norlenor.gdpr.data.request", gdpr);
        message.setData(data);
        mHandler.sendMessage(message);
    }

    public void registerPushTokenInBackground(@Nullable String token) {
        Message message = Message.obtain(mHandler, Action.REGISTER_PUSH_TOKEN.ordinal());
        Bundle data = new Bundle();
        // The token may be null; it is passed unchanged to TokenManager.sendTokenRequest.
        data.putString("com.dorbevex.internal.request.TOKEN_FCM", token);
        message.setData(data);
        mHandler.sendMessage(message);
    }

    public void uploadHeapDumpIfNeededInBackground() {
        mHandler.sendEmptyMessage(Action.HEAP_DUMP.ordinal());
    }

    public void initInAppTemplateManager() {
        mHandler.sendEmptyMessage(Action.INIT_INAPP_TEMPLATE_MANAGER.ordinal());
    }

    /**
     * Always returns true, so the looper treats every message as handled. A failed action does not
     * repost itself; it arms the pending-actions alarm, and that batch retries the work that is
     * kept in storage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Returning true without doing anything drops the message. If re-authentication fails or
        // requests are turned off, the action is lost; a dropped execution clears alarmSet, so the
        // next pending action sets a new alarm.
        if (!isAuthorizationRefreshed() || !Configuration.shouldRequest()) {
            if (Action.EXECUTE_PENDING_ACTIONS.ordinal() == msg.what) {
                alarmSet = false;
            }
            return true;
        }

        final int action = msg.what;
        final Bundle data = msg.getData();

        // Starts as true. Only LOAD_CAMPAIGNS, REQUEST_GDPR_DATA and REGISTER_PUSH_TOKEN can set
        // it to false, so every other action counts as completed.
        boolean functionCompleted = true;
        if (Action.HEAP_DUMP.ordinal() == action) {
            if (mOptInHeapDumpState.getOptInHeapDump()) {
                mHeapDumpManager.uploadHeapDumpIfNeeded();
            }
        } else if (Action.PENDING_ADDED.ordinal() == action) {
            // Set by notifyPendingActionAdded; any other sender of PENDING_ADDED must also supply
            // a Boolean in obj.
            final boolean now = ((Boolean) msg.obj).booleanValue();
            pendingAdded(now);
        } else if (Action.EXECUTE_PENDING_ACTIONS.ordinal() == action) {
            executePendingActions();
        } else if (Action.LOAD_CAMPAIGNS.ordinal() == action) {
            boolean displayCampaignIfAny = ((Boolean) msg.obj).booleanValue();
            functionCompleted = loadCampaigns(displayCampaignIfAny);
        } else if (Action.RETRIEVE_DATAWALLET_POLICY.ordinal() == action) {
            mRequestManager.retrieveDataWalletPolicy(mDatabase);
        } else if (Action.REQUEST_GDPR_DATA.ordinal() == action) {
            if (data != null) {
                GDPR gdpr = data.getParcelable("com.norlenor.gdpr.data.request");
                if (gdpr != null) {
                    // The request is stored before it is sent. If the send fails, the row stays in
                    // the database and pendingGDPRrequest retries it later; sendGDPRRequest
                    // deletes the row only on success.
                    mDatabase.insertGDPRrequest(gdpr);
                    functionCompleted = sendGDPRRequest(gdpr);
                }
            }
        } else if (Action.REGISTER_PUSH_TOKEN.ordinal() == action) {
            if (data != null) {
                final String registrationId = data.getString("com.dorbevex.internal.request.TOKEN_FCM");
                functionCompleted = sendTokenToServer(registrationId);
            }
        } else if (Action.INIT_INAPP_TEMPLATE_MANAGER.ordinal() == action) {
            InAppTemplateManager.init(mContext);
        }

        // A failure here retries through the batch, not the single action. executePendingActions
        // picks up stored GDPR requests, and a token request when TokenManager reports that one is
        // needed.
        if (!functionCompleted) {
            enablePendingAlarm();
        }

        // Checked after the completion test, because INIT_SDK never changes functionCompleted.
        if (Action.INIT_SDK.ordinal() == action) {
            executePendingActions();
        }

        if (functionCompleted) {
            // Records the current time after every completed action, including HEAP_DUMP and
            // INIT_SDK.
            Configuration.saveLastTimeDelay(TimeUtils.getCurrentTimeMillis());
        }
        return true;
    }

    private void pendingAdded(boolean now) {
        // Without connectivity nothing is run or scheduled; the pending work waits for a later
        // trigger.
        if (isConnectivityAvailable()) {
            if (now) {
                // Clears a queued delayed execution first, so the batch does not run again right
                // after this immediate run.
                cancelExecutePendingActionsAlarm();
                executePendingActions();
            } else {
                enablePendingAlarm();
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void executePendingActions() {
        logger.d("executePendingActions()");
        // Cleared before any job runs, so a failure in this run can schedule a fresh alarm.
        alarmSet = false;

        // Written before the connectivity check, so the 10-second delay in enablePendingAlarm
        // counts from this attempt even when the attempt stops early.
        PrefsUtils.commitOrApply(
                prefs.edit().putLong("com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME", TimeUtils.getCurrentTimeMillis())
        );

        if (!isConnectivityAvailable()) {
            logger.d("Cannot execute pending actions, no connectivity");
            return;
        }

        // The non-short-circuit |= evaluates every job even after one fails. Pending campaigns run
        // first, and session ids are fetched before logs are sent.
        boolean retryLater = false;
        retryLater |= !loadPendingCampaigns();
        retryLater |= !loadSessionIds();
        retryLater |= !sendSomePendingLogs();
        retryLater |= !uploadAttribute();
        retryLater |= !pendingGDPRrequest();
        retryLater |= !sendTokenToServerEventually();
        if (retryLater) {
            enablePendingAlarm();
        }
    }

    @WorkerThread
    private boolean sendTokenToServer(@Nullable String registrationId) {
        // When FCM registration is disabled, the call counts as success, so no retry is scheduled.
        if (!Configuration.isFcmRegistrationEnabled()) {
            return true;
        }
        return mTokenManager.sendTokenRequest(registrationId);
    }

    private boolean sendTokenToServerEventually() {
        if (Configuration.isFcmRegistrationEnabled() && mTokenManager.isTokenRequestNeeded()) {
            // Passes a null token and leaves the choice of token to TokenManager.
            return mTokenManager.sendTokenRequest(null);
        }
        return true;
    }

    private boolean sendGDPRRequest(GDPR gdpr) {
        boolean done = mRequestManager.GDPRData(gdpr);
        if (done) {
            mDatabase.deleteGDPRrequest(gdpr);
        }
        return done;
    }

    /**
     * Sends every stored request, continuing after failures. It returns false if any send failed,
     * and true for an empty list.
     */
    private boolean pendingGDPRrequest() {
        boolean res = true;
        List<GDPR> GDPRs = mDatabase.getGDPRrequest();

        if (GDPRs.size() > 0) {
            for (GDPR gdpr : GDPRs) {
                if (!sendGDPRRequest(gdpr)) {
                    res = false;
                }
            }
        }
        return res;
    }

    private boolean authenticateApp() {
        // Refreshes the SDK protocol in the URL manager before the auth call. The timestamp
        // changes only on success, so a failed authentication is retried on the next message.
        mUrlManager.refreshSdkProtocol();
        boolean isAuthorized = mRequestManager.callAuth();
        if (isAuthorized) {
            Long timeStampAuth = TimeUtils.getCurrentTimeMillis();
            setTimeStampAuthentication(timeStampAuth);
        }
        return isAuthorized;
    }

    private void savePreferences() {
        // apply writes in the background; the in-memory field is already up to date for the
        // handler thread.
        mContext.getSharedPreferences("dorbevex_pending", Context.MODE_PRIVATE)
                .edit()
                .putLong("com.dorbevex.prefs.auth.timestamp", timeStampAuthentication)
                .apply();
    }

    private void setTimeStampAuthentication(Long timeStampAuthentication) {
        this.timeStampAuthentication = timeStampAuthentication;
        savePreferences();
    }

    /**
     * For example, a timestamp three hours old skips authentication and returns true, while a
     * timestamp of 0 triggers authenticateApp and returns its result.
     */
    private boolean isAuthorizationRefreshed() {
        boolean res = true;
        Long nowTime = TimeUtils.getCurrentTimeMillis();
        // re-authenticate every 4 hours
        if ((nowTime - timeStampAuthentication) >= 14400000L)
            res = authenticateApp();
        return res;
    }

    /**
     * Requests an id for each session that lacks one. One failure does not stop the rest, and an
     * id is stored only after it has been received.
     */
    private boolean loadSessionIds() {
        boolean complete = true;
        List<Session> sessions = mDatabase.getSessionsWithoutSessionId();
        for (Session s : sessions) {
            boolean receivedSessionIdFromApi = getNewSessionId(s);
            if (receivedSessionIdFromApi) {
                mDatabase.setSessionId(s);
            } else {
                complete = false;
            }
        }
        return complete;
    }

    private boolean getNewSessionId(Session s) {
        return mRequestManager.getSessionId(s);
    }

    private boolean loadPendingCampaigns() {
        // This flag is set just before the campaign fetch and cleared just after it. If the
        // process stops between those two writes, the flag stays true and the next batch reloads
        // campaigns.
        boolean requestCampaigns = prefs.getBoolean("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED", false);
        if (requestCampaigns) {
            return loadCampaigns(false);
        }
        return true;
    }

    @SuppressLint("CommitPrefEdits")
    private boolean loadCampaigns(boolean displayCampaignIfAny) {

        // With campaigns disabled, nothing is fetched and the load counts as done.
        if (!Configuration.isCampaignEnabled()) {
            return true;
        }

        PrefsUtils.commitOrApply(prefs.edit().putBoolean("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED", true));

        // Fetch the current campaigns and upsert them
        final List<Campaign> listOfCurrentCampaignsFromApi = mRequestManager.getCampaigns();
        // Cleared as soon as getCampaigns returns, whatever it returned. loadCampaigns returns
        // true on both of its exits, so it never arms the retry alarm.
        PrefsUtils.commitOrApply(prefs.edit().putBoolean("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED", false));

        if (listOfCurrentCampaignsFromApi.isEmpty()) {
            logger.d("No remote campaigns ongoing.");
        }

        // The local map is keyed by identifier, and removing every id the API returned leaves only
        // stale campaigns. Example: the database holds {A, B} and the API returns [B, C]. A is
        // deleted; B's insert reports "already exists"; C is inserted. An empty API list deletes
        // every stored campaign.
        final Map<String, Campaign> mapOfCampaignsInDatabase = mDatabase.getAllCampaigns();

        if (!mapOfCampaignsInDatabase.isEmpty()) {
            for (Campaign c : listOfCurrentCampaignsFromApi) {
                mapOfCampaignsInDatabase.remove(c.getIdentifier());
            }
        }

        // Now we have all campaigns to be deleted from DB
        for (Campaign c : mapOfCampaignsInDatabase.values()) {
            c.delete(mDatabase);
        }

        for (Campaign c : listOfCurrentCampaignsFromApi) {
            try {
                // A negative insert result or a constraint exception both mean the campaign
                // already exists. Receipt is logged only for new campaigns whose template is ready
                // for display.
                if (mDatabase.insertCampaign(c, mInboxManager) < 0) {
                    logger.d("Campaign already exists in db : " + c.getIdentifier());
                } else if (mLogManager != null) {
                    if (InAppTemplateManager.isReadyForDisplay(c)) {
                        mLogManager.logDidReceiveTheCampaign(c);
                    }
                }
            } catch (SQLiteConstraintException e) {
                // this campaign already exists
                logger.d("Campaign already exists in db : " + c.getIdentifier());
            }
        }

        // Runs after the upserts so newly inserted template campaigns are included in the
        // download.
        downloadInAppTemplateFile();

        if (displayCampaignIfAny) {
            logger.d("notify campaigns updated");
            mCampaignWorkerQueue.notifyCampaignsUpdated();
        }

        // Re-registers geofencing after the campaign set has changed.
        mGeofencingLocationRegister.register();

        // The broadcast goes out after deletion, insertion, template download and geofence
        // registration have all run.
        notifyInAppRequestFinished();
        return true;
    }

    /**
     * Collects template campaigns that are not yet ready, asks RequestManager to fetch them, then
     * checks readiness again. Only campaigns that became ready through this fetch are logged as
     * received here.
     */
    private void downloadInAppTemplateFile() {
        List<InAppTemplateCampaign> inAppTemplateCampaigns = mDatabase.loadInAppTemplateCampaigns();
        logger.d("Loaded " + inAppTemplateCampaigns.size() + " InApp template campaigns");

        List<InAppTemplateCampaign> campaignsToLoad = new ArrayList<>();
        for (InAppTemplateCampaign campaign : inAppTemplateCampaigns) {
            if (!InAppTemplateManager.isReadyForDisplay(campaign)) {
                campaignsToLoad.add(campaign);
            }
        }

        if (!campaignsToLoad.isEmpty()) {
            mRequestManager.getInAppTemplate(campaignsToLoad);

            if (mLogManager != null) {
                for (InAppTemplateCampaign campaign : campaignsToLoad) {
                    if (InAppTemplateManager.isReadyForDisplay(campaign)) {
                        mLogManager.logDidReceiveTheCampaign(campaign);
                    }
                }
            }
        }
    }

    private boolean sendSomePendingLogs() {
        List<Session> filteredLogsSessions = new ArrayList<Session>();

        List<Session> allSessions = mDatabase.getSessions();

        // The chosen sessions go into filteredLogsSessions. complete is false when the batch was
        // capped by the count or byte limit.
        boolean complete = prepareForSending(allSessions, filteredLogsSessions);

        // Called even when no log was selected, in which case the list is empty.
        boolean isSuccess = mRequestManager.sendLogsToServer(filteredLogsSessions);
        if (!isSuccess) {
            complete = false;
        } else {
            // Logs are marked sent only after the server accepted them. On failure nothing is
            // marked, and the same logs are picked again in the next batch.
            for (Session s : filteredLogsSessions) {
                for (Log l : s.getNotSentLogs()) {
                    mDatabase.markLogSent(l);
                }
            }

            deleteAllSentAndClosedSessions();
        }
        return complete;
    }

    private boolean uploadAttribute() {
        List<FAAttribute> attributes = mDatabase.getAttributes();

        boolean success = false;
        // A null or empty list counts as success, so it does not cause a retry.
        if (attributes == null || attributes.size() == 0) {
            logger.d("No attributes to upload, skipping");
            success = true;
        } else if (attributes.size() >= 449) {
            while (!attributes.isEmpty()) {
                boolean isSuccess = mRequestManager.upload(attributes, mAttributeManager.getSor());
                if (isSuccess) {
                    mDatabase.deleteAttributes(attributes);
                    attributes = mDatabase.getAttributes();
                } else {
                    return false;
                }
            }

            if (mDatabase.getAttributes().isEmpty()) {
                success = true;
            } else {
                success = false;
            }
        } else {
            // Below 449, one upload is done, and the uploaded attributes are deleted only if it
            // succeeds; those stored meanwhile wait for the next upload.
            boolean isSuccess = mRequestManager.upload(attributes, mAttributeManager.getSor());
            if (isSuccess) {
                mDatabase.deleteAttributes(attributes);
                success = true;
            } else {
                success = false;
            }
        }

        return success;
    }

    //Prepare all the sessions for sending
    private boolean prepareForSending(List<Session> sessions, List<Session> outSessions) {
        // check if we have reached all the logs or not
        boolean complete = true;
        // Each batch is capped at 100 logs and about 65000 bytes of session data, with at least
        // one log always allowed.
        int remainingLogsCount = 100;
        boolean atLeastOneLogAlreadyAdded = false;
        boolean isFull = false;

        for (Session s : sessions) {
            // Measures the sessions already chosen once per session, not once per log.
            int sessionsByteSize = mRequestManager.getSessionsByteSize(outSessions);

            // Asks for one more log than the remaining budget to detect overflow. With 100
            // remaining, 101 are fetched; if all 101 arrive, the last is dropped and the batch is
            // marked incomplete.
            List<Log> logs = mDatabase.getNotSentLogsForSession(s.getLocalId(), remainingLogsCount + 1);

            if (logs.size() > remainingLogsCount) {
                logs.remove(logs.size() - 1);
                complete = false;
            }

            List<Log> logsToSend = new ArrayList<>();
            // The session's logs are replaced by this list, which starts empty, so
            // getSessionByteSize measures only the logs added so far.
            s.setLogs(logsToSend);

            for (Log l : logs) {
                int sessionByteSize = mRequestManager.getSessionByteSize(s);

                // the first log is always added, the others only within the count and size limits
                if ((remainingLogsCount > 0) && (sessionsByteSize + sessionByteSize <= 65000) || !atLeastOneLogAlreadyAdded) {
                    logsToSend.add(l);
                    atLeastOneLogAlreadyAdded = true;
                    remainingLogsCount--;
                } else {
                    complete = false;
                    isFull = true;
                    break;
                }
            }

            // Sessions that received no logs are left out of the upload.
            if (!logsToSend.isEmpty()) {
                outSessions.add(s);
            }

            // Hitting the count or size limit inside a session also ends the loop over sessions.
            if (isFull) {
                break;
            }
        }
        logger.d("Found sessions to send : " + outSessions);
        return complete;
    }

    // Deletes closed sessions whose logs have all been sent
    private void deleteAllSentAndClosedSessions() {
        List<Session> sessions = mDatabase.getSessions();

        for (Session s : sessions) {
            if (s.isClosed()) {
                s.setLogs(mDatabase.getLogsForSession(s.getLocalId()));
                // A closed session with no logs is kept, and one with any unsent log is kept too.
                if (s.getNotSentLogs().size() == 0 && s.getLogs().size() > 0) {
                    mDatabase.deleteSessionAndLogs(s);
                    logger.d("Deleted session and logs : " + s);
                }
            }
        }
    }

    private boolean isConnectivityAvailable() {
        return NetworkUtils.isActiveNetworkAvailable(mContext);
    }

    private void enablePendingAlarm() {
        // Example: last execution at 1000 and now 4000 gives 1000 + 10000 - 4000 = 7000 ms. Now
        // 15000 gives a negative value, which is clamped to 0. A stored time of 0 fires at once.
        if (!alarmSet) {
            alarmSet = true;
            long lastSendingTime = prefs.getLong("com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME", 0);
            long timeToDelay;
            if (lastSendingTime == 0) {
                timeToDelay = 0;
            } else {
                long timeElapsed = TimeUtils.getCurrentTimeMillis();
                timeToDelay = lastSendingTime + 10000L - timeElapsed;
            }
            setExecutePendingActionsAlarm(timeToDelay);
        }
    }

    private void setExecutePendingActionsAlarm(long delayInMillis) {
        if (delayInMillis < 0) {
            delayInMillis = 0;
        }
        logger.d("Set an 'execute pending actions' alarm with a delay of " + delayInMillis + "ms");
        mHandler.sendEmptyMessageDelayed(Action.EXECUTE_PENDING_ACTIONS.ordinal(), delayInMillis);
    }

    /**
     * Leaves alarmSet unchanged. In pendingAdded it is followed directly by executePendingActions,
     * which clears the flag.
     */
    public void cancelExecutePendingActionsAlarm() {
        logger.d("Cancel any 'execute pending actions' alarm");
        mHandler.removeMessages(Action.EXECUTE_PENDING_ACTIONS.ordinal());
    }

    private void notifyInAppRequestFinished() {
        // Sent each time a campaign load finishes with campaigns enabled, whether or not anything
        // changed.
        mContext.sendBroadcast(new Intent("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUEST_FINISHED"));
        logger.d("notifyInAppRequestFinished");
    }

}
