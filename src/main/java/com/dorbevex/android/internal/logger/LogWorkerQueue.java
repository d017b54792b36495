/*
 * Runs log processing, session insertion and session closing one at a time on a single background
 * HandlerThread. Each public *InBackground method wraps its request in a Message: the Action
 * ordinal goes in what, and the Parcelable goes in a Bundle under a fixed key. handleMessage then
 * dispatches it on the worker thread. processLog refreshes the launch count on session start, runs
 * campaign triggering for selected logs, and notifies the request queue when the log belongs to a
 * session. Closing a session may create an end-session log, save it and feed it straight through
 * processLog before the session row is marked closed.
 */
package com.dorbevex.android.internal.logger;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Logs Worker on a Dedicated Thread,
 * starts a Handler which executes implemented tasks
 */
public class LogWorkerQueue implements Handler.Callback {

    /** Logger */
    protected final static Ln logger = new Ln(LogWorkerQueue.class);
    // the background handler
    final Handler mHandler;
    // Database
    final Database mDatabase;
    // LogManager
    final LogManager mLogManager;
    /**
     * These collaborators are assigned only in the constructor and are used by the handler
     * methods, which run on the worker thread.
     */
    private FaLocationManager mLocationManager;
    private CampaignTriggerManager mCampaignTriggerManager;
    private CampaignWorkerQueue mCampaignWorkerQueue;
    private OptInAnalyticsState mOptInAnalyticsState;
    private GeofencingLocationRegister mGeofencingLocationRegister;
    private RequestWorkerQueue mRequestWorkerQueue;

    /**
     * Initialize Background Handler Worker.
     * This creates a Handler with its own Looper, and processes
     * accordingly, tasks to run in the background.
     *
     * @param locationManager           FaLocationManager instance.
     * @param database                  Database instance.
     * @param campaignWorkerQueue       CampaignWorkerQueue instance.
     * @param campaignTriggerManager    CampaignTriggerManager instance.
     * @param optInAnalyticsState       OptInAnalyticsState instance.
     * @param geofencingLocationRegister GeofencingLocationRegister instance.
     * @param logManager                logManager.
     * @param requestWorkerQueue        RequestWorkerQueue instance.
     */
    public LogWorkerQueue(@NonNull final FaLocationManager locationManager,
                          @NonNull final Database database,
                          @NonNull final CampaignTriggerManager campaignTriggerManager,
                          @NonNull final CampaignWorkerQueue campaignWorkerQueue,
                          @NonNull final OptInAnalyticsState optInAnalyticsState,
                          @NonNull final GeofencingLocationRegister geofencingLocationRegister,
                          @NonNull final LogManager logManager,
                          @NonNull final RequestWorkerQueue requestWorkerQueue) {
        // start() must come before getLooper(), which returns null for a thread that is not alive
        // and otherwise waits until the looper exists.
        final HandlerThread thread = new HandlerThread(getClass().getCanonicalName() + "Thread");
        thread.start();
        // Passing this as the callback sends every queued Message to handleMessage on the worker
        // thread, while Runnables given to post() run directly.
        mHandler = new Handler(thread.getLooper(), this);
        mLocationManager = locationManager;
        mDatabase = database;
        mCampaignTriggerManager = campaignTriggerManager;
        mCampaignWorkerQueue = campaignWorkerQueue;
        mOptInAnalyticsState = optInAnalyticsState;
        mGeofencingLocationRegister = geofencingLocationRegister;
        mLogManager = logManager;
        mRequestWorkerQueue = requestWorkerQueue;
    }

    /**
     * Handler callback on the background thread.
     *
     * @param msg message to handle
     * @return always true
     */
    @Override
    public boolean handleMessage(Message msg) {
        // what carries an Action ordinal set by the *InBackground methods, so both sides must use
        // the same enum.
        final int action = msg.what;
        final Bundle data = msg.getData();

        // If the Bundle lacks the expected key, getParcelable returns null and the else branch
        // logs an error instead of processing. An unknown action code matches no branch and is
        // silently dropped.
        if (Action.PROCESS_LOG.ordinal() == action && data != null) {
            final Log log = data.getParcelable("Log");

            if (log != null) {
                processLog(log);
            } else {
                logger.e("Unable to retrieve the Log to process.");
            }

        } else if (Action.ADD_SESSION.ordinal() == action && data != null) {
            final Session session = data.getParcelable("Session");

            if (session != null) {
                addSession(session);
            } else {
                logger.e("Unable to retrieve the Session to add.");
            }

        } else if (Action.CLOSE_SESSIONS.ordinal() == action) {
            closeSessions();
        }

        // Returning true marks every message as handled, including unrecognised ones.
        return true;
    }

    /**
     * The "Log" key must match the one read in handleMessage; the call only enqueues and returns
     * at once.
     */
    public void processLogInBackground(Log log) {
        final Message msg = Message.obtain(mHandler, Action.PROCESS_LOG.ordinal());
        final Bundle data = new Bundle();
        data.putParcelable("Log", log);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    public void addSessionInBackground(Session session) {
        final Message msg = Message.obtain(mHandler, Action.ADD_SESSION.ordinal());
        final Bundle data = new Bundle();
        data.putParcelable("Session", session);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    /**
     * Closing needs no payload, since closeSessions reads every session from the database itself.
     */
    public void closeSessionsInBackground() {
        final Message msg = Message.obtain(mHandler, Action.CLOSE_SESSIONS.ordinal());
        mHandler.sendMessage(msg);
    }

    /**
     * The runnable shares the worker's queue, so it runs after every message and runnable posted
     * before it.
     */
    public void postRunnableOnQueue(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Process a Log
     *
     * @param log the Log to process.
     */
    @WorkerThread
    protected void processLog(@NonNull final Log log) {
        //Refresh the number of start session at each start session.
        if (log.isStartSession()) {
            // The launch count is refreshed before triggerOnLog so that start-session triggers
            // judge against the new count.
            mCampaignTriggerManager.retrieveAppLaunchCount();
        }

        // Every non-automatic log triggers campaigns; an automatic one does so only if it is an
        // area entry or exit, a session start or a campaign receipt.
        if (!log.isAutomatic() ||
                log.isUserEnteredArea() ||
                log.isUserExitedArea() ||
                log.isStartSession() ||
                log.isDidReceiveTheCampaign()) {
            triggerOnLog(log);
        }

        // A session local id of -1 means the log has no session; such a log only produces a
        // warning and does not notify the request queue.
        final long sessionLocalId = log.getSessionLocalId();
        if (sessionLocalId == -1) {
            logger.w("No session, discarding log \"" + log.getName() + "\"");
        } else {
            // notify pending requests to send
            mRequestWorkerQueue.notifyPendingActionAdded(false);
        }
    }

    /**
     * Trigger Campaign based on an event related Log
     *
     * @param log Log to send
     */
    @WorkerThread
    protected void triggerOnLog(@NonNull final Log log) {
        logger.d("Looking for campaigns triggered by log " + log.getName() + "...");

        // One location snapshot is fetched on the worker thread and passed to every trigger step,
        // so all of them judge against the same position.
        final Location lastKnownLocation = mLocationManager.getLastKnownLocationSynchronously();

        // Campaigns are loaded first, then event counts are incremented, so that
        // processTriggeredCampaigns sees this log's count.
        mCampaignTriggerManager.loadCampaigns();

        mCampaignTriggerManager.incrementEventCountForLog(log, lastKnownLocation);

        final List<Campaign> triggeredCampaignList = mCampaignTriggerManager.processTriggeredCampaigns(lastKnownLocation, log, mLogManager);

        mCampaignTriggerManager.trigUnlessEventForLog(log, lastKnownLocation);

        final List<Campaign> canceledCampaignList = mCampaignTriggerManager.processCanceledCampaigns(mLogManager);

        // The intersection is taken on a copy before removeAll mutates the triggered list. For
        // example, triggered [A, B] and canceled [B, C] give immediately canceled [B] and
        // displayed [A]; matching uses Campaign.equals.
        final List<Campaign> immediatelyCanceledCampaignList = new ArrayList<Campaign>(triggeredCampaignList);
        immediatelyCanceledCampaignList.retainAll(canceledCampaignList);

        triggeredCampaignList.removeAll(canceledCampaignList);

        logger.d("Log " + log.getName() + " triggered the following campaigns:\n" + triggeredCampaignList);
        // Only campaigns that were triggered and not also canceled by this same log reach the
        // display queue.
        mCampaignWorkerQueue.addCampaignsToDisplayQueue(triggeredCampaignList);

        if (!immediatelyCanceledCampaignList.isEmpty()) {
            for (Campaign campaign : immediatelyCanceledCampaignList) {
                if (campaign.isEveryTime()) {
                    //Set triggered to false so that this campaign may be saved again in
                    //the database
                    campaign.setTriggered(false);
                }

                // A campaign triggered and canceled by the same log is marked viewed instead of
                // shown; its geofences are removed only when that database update reports success.
                final boolean campaignViewed = mDatabase.markCampaignAsViewed(campaign);
                //unregister geofence if the campaign is removed from the list
                if (campaignViewed) {
                    mGeofencingLocationRegister.unregisterGeofences(campaign);
                }
            }
        }
    }

    /**
     * Add a new Session into the Database
     *
     * @param session the Session to add.
     */
    @WorkerThread
    private void addSession(@NonNull final Session session) {
        // When analytics opt-in is off, the session is dropped without being stored.
        if (mOptInAnalyticsState.getOptInAnalytics()) {
            mDatabase.insertSession(session);
        }
    }

    /**
     * Close all previous Sessions
     */
    @WorkerThread
    private void closeSessions() {
        logger.d("Closing all previous sessions");

        // Open sessions are closed one by one; already closed ones and null entries are only
        // logged.
        final List<Session> currentSessions = mDatabase.getSessions();
        for (Session session : currentSessions) {
            if (session != null) {
                if (!session.isClosed()) {
                    logger.d("closing session : " + session);
                    closeSession(session.getLocalId());
                } else {
                    logger.d("session already closed, do nothing :" + session);
                }
            } else {
                logger.e("Null session");
            }
        }
    }

    @VisibleForTesting
    @WorkerThread
    void closeSession(final long localId) {
        // add an end session log if missing, then mark the session closed
        updateEndDateAndUpdateLogs(localId);

        // A non-positive result is only logged, and any end-session log already saved for this
        // session stays in the database.
        final int result = mDatabase.markSessionClosed(localId);
        if (result <= 0) {
            logger.e("Failed to close session " + localId + " : " + result);
        }
    }

    @WorkerThread
    private void updateEndDateAndUpdateLogs(final long sessionLocalId) {
        // The session is reloaded from the database, and its logs are attached so that
        // hasEndSessionLog and updateEndDate can scan them.
        final Session mSession = mDatabase.getSession(sessionLocalId);
        if (mSession == null) {
            logger.e("update duration/end_date: no session with local id '" + sessionLocalId + "'");
            return;
        }

        final List<Log> logs = mDatabase.getLogsForSession(sessionLocalId);
        mSession.setLogs(logs);

        // When an end-session log already exists, nothing is saved here and the end date is left
        // unset on this instance.
        if (!mSession.hasEndSessionLog()) {
            final Date date = mSession.updateEndDate();
            final Log log = mLogManager.createEndSessionLog(mSession, date);
            mDatabase.save(log);
            // processLog is called directly, not re-queued, so campaign triggering and the request
            // notification for the end log finish before markSessionClosed runs.
            processLog(log);
        }
    }

    // Enum Action to process
    enum Action {
        /**
         * The ordinal of each constant is its message code, and handleMessage compares against it.
         */
        PROCESS_LOG, ADD_SESSION, CLOSE_SESSIONS
    }
}
