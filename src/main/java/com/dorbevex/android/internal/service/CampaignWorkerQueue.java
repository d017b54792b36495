/*
 * Queues campaign identifiers and shows them one at a time, doing the display work on a
 * HandlerThread that this object starts. Callers add identifiers with addCampaignsToDisplayQueue
 * or notifyCampaignsUpdated, which lead to shouldDisplayCampaign; it checks the head of the queue
 * against the display gates, removes it and posts a DISPLAY_CAMPAIGN message. On the handler
 * thread, displayCampaign loads the campaign and acts by type: it posts a cancellable delayed
 * runnable through campaignHandler that later launches an activity, sets an AlarmManager broadcast
 * for a local notification, or posts a banner to the main thread. The queue is guarded by its own
 * monitor. pendingIntents holds the alarms that were set, so a later pass can cancel them.
 */
package com.dorbevex.android.internal.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.InAppUrlCampaign;
import com.dorbevex.android.internal.object.campaigns.LocalNotificationCampaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.dorbevex.android.view.BannerView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CampaignWorkerQueue implements Handler.Callback {

    /**
     * Checked before any in-app display; the in-app activities set it while they are shown.
     */
    public final AtomicBoolean isDisplayingCampaign = new AtomicBoolean();
    /**
     * Only copied into a Configuration by setConfiguration; the pause gate in
     * shouldDisplayCampaign reads Configuration.isCampaignPaused(), not this field.
     */
    public static boolean campaignPaused = false;
    @SuppressWarnings("SpellCheckingInspection")
    private final static Ln logger = new Ln(CampaignWorkerQueue.class);

    private final ForegroundStateMonitor foregroundStateMonitor;
    private final CancellableHandler campaignHandler;
    private final Database database;
    private final Handler mHandler;
    private final Context context;
    /**
     * FIFO of campaign identifiers waiting to be shown. Every access is inside
     * synchronized(mDisplayQueue), and the contains checks on insert keep each identifier in it at
     * most once.
     */
    private final Queue<String> mDisplayQueue = new LinkedList<>();
    /**
     * Maps a campaign identifier to its local notification alarm intent. It is used only by
     * displayCampaign and cancelCampaignDisplay, so only the handler thread touches it.
     */
    private final Map<String, PendingIntent> pendingIntents = new HashMap<>();

    /**
     * Message codes are the ordinals of these constants, and both senders and handleMessage use
     * ordinal(), so adding or reordering constants changes the what values on both sides together.
     */
    enum Action {
        DISPLAY_CAMPAIGN,
        CAMPAIGNS_UPDATED
    }

    /**
     * Each instance starts its own HandlerThread, and nothing here quits it. handleMessage runs on
     * that thread.
     */
    public CampaignWorkerQueue(@NonNull final Context mContext,
                               @NonNull final ForegroundStateMonitor mForegroundStateMonitor,
                               @NonNull final CancellableHandler mCampaignHandler,
                               @NonNull final Database mDatabase) {
        foregroundStateMonitor = mForegroundStateMonitor;
        campaignHandler = mCampaignHandler;
        database = mDatabase;
        context = mContext;

        HandlerThread handlerThread = new HandlerThread(getClass().getCanonicalName() + "Thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper(), this);
    }

    /**
     * Copies the static campaignPaused flag into the given configuration; a null configuration
     * throws.
     */
    public void setConfiguration(Configuration configuration) {
        configuration.setPauseCampaignDisplay(campaignPaused);
    }

    @Override
    public boolean handleMessage(Message message) {
        int action = message.what;
        Bundle bundle = message.getData();
        logger.d("handleMessage:\n" + message);

        if (Action.DISPLAY_CAMPAIGN.ordinal() == action) {
            if (bundle != null) {
                String campaignId = bundle.getString("com.dorbevex.internal.CAMPAIGN_ID");
                displayCampaign(campaignId);
            }
        } else if (Action.CAMPAIGNS_UPDATED.ordinal() == action) {
            shouldDisplayCampaign();
        }

        return true;
    }

    /**
     * Peeks first and polls only after all gates pass, so a campaign that is blocked stays at the
     * head for a later call. Both steps run under the queue lock, so the item that was checked is
     * the item removed.
     */
    public void shouldDisplayCampaign() {
        String campaignId;
        synchronized (mDisplayQueue) {
            campaignId = mDisplayQueue.peek();
            logger.d("shouldDisplayCampaign() : campaignId = " + campaignId);

            boolean displayCampaign = false;

            if (campaignId != null) {
                Campaign campaign = database.getCampaign(campaignId);
                if (campaign != null) {
                    // Local notifications are set as alarms rather than drawn over an activity, so
                    // they skip the foreground, pause and already-displaying gates.
                    displayCampaign = campaign.getCampaignType().equals(Campaign.CampaignType.LOCAL_NOTIFICATION);
                }
            }

            if (!displayCampaign) {
                // In-app campaigns need a visible app; the identifier stays queued until a later
                // notifyCampaignsUpdated or add call.
                if (!foregroundStateMonitor.isForeground()) {
                    logger.d("shouldDisplayCampaign() : an in-app campaign could not be displayed while app is in background");
                    return;
                }

                if (Configuration.isCampaignPaused()) {
                    logger.d("shouldDisplayCampaign() : campaigns are paused");
                    return;
                }

                // The in-app activities set this flag while they are shown, so at most one in-app
                // campaign is on screen at a time.
                if (isDisplayingCampaign.get()) {
                    logger.d("shouldDisplayCampaign() : a campaign is already displayed");
                    return;
                }
            }


            campaignId = mDisplayQueue.poll();
        }

        // The message is posted outside the lock. With an empty queue, poll returns null, and a
        // null identifier is still posted; displayCampaign then falls back to the first current
        // campaign from the database.
        displayCampaignInBackground(campaignId);
    }

    /**
     * Method to add a list of campaign to the display queue.
     *
     * @param campaignsToDisplay a list of campaigns to add to the display queue.
     */
    public void addCampaignsToDisplayQueue(List<Campaign> campaignsToDisplay) {
        if (campaignsToDisplay == null || campaignsToDisplay.isEmpty()) {
            return;
        }

        synchronized (mDisplayQueue) {
            for (Campaign campaign : campaignsToDisplay) {
                if (!mDisplayQueue.contains(campaign.getIdentifier())) {
                    logger.d("Adding campaign " + campaign.getIdentifier() + " to display queue");
                    mDisplayQueue.add(campaign.getIdentifier());
                }
            }
        }
        shouldDisplayCampaign();
    }

    /**
     * Method to add a new {@link Campaign} to the display queue.
     *
     * @param campaignToDisplay the new campaign to add.
     */
    void addCampaignToDisplayQueue(@NonNull Campaign campaignToDisplay) {
        synchronized (mDisplayQueue) {
            if (!mDisplayQueue.contains(campaignToDisplay.getIdentifier())) {
                logger.d("Adding campaign " + campaignToDisplay.getIdentifier() + " to display queue");
                mDisplayQueue.add(campaignToDisplay.getIdentifier());
            }
        }
    }


    /**
     * Hands the identifier to the handler thread inside a Bundle, so the caller never runs
     * displayCampaign itself.
     */
    private void displayCampaignInBackground(String campaignId) {
        Message msg = Message.obtain(mHandler, Action.DISPLAY_CAMPAIGN.ordinal());
        Bundle bundle = new Bundle();
        bundle.putString("com.dorbevex.internal.CAMPAIGN_ID", campaignId);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Defers the gate check to the handler thread instead of running it on the caller's thread.
     */
    public void notifyCampaignsUpdated() {
        mHandler.sendEmptyMessage(Action.CAMPAIGNS_UPDATED.ordinal());
    }

    @WorkerThread
    private void displayCampaign(final String campaignId) {

        logger.d("displayCampaign(" + campaignId + ")");
        Campaign campaign = retrieveCampaign(campaignId);

        if (campaign != null) {
            logger.d("displayCampaign() : found campaign with identifier " + campaign.getIdentifier());

            // An every-time campaign first cancels any display of it still pending from an earlier
            // pass, then is marked viewed before it is scheduled again.
            if (campaign.isEveryTime()) {
                cancelCampaignDisplay(campaign);
                database.markCampaignAsViewed(campaign);
            }

            switch (campaign.getCampaignType()) {

                case CLASSIC:
                case EVALUATION: {
                    // The callback re-reads the campaign when it fires, so a cancel or an update
                    // made during the delay takes effect. It also drops its reference from
                    // campaignHandler first.
                    Runnable classicCallback = new Runnable() {
                        @Override
                        public void run() {
                            campaignHandler.removeReference(campaignId);
                            Campaign campaign = retrieveCampaign(campaignId);

                            if (campaign != null) {
                                if (!campaign.isCanceled()) {
                                    launchDialogActivity(campaign.getDatabaseId());
                                }

                                // Every-time campaigns get triggered reset to false so they can
                                // fire again; others are marked viewed so they are not shown
                                // again.
                                if (campaign.isEveryTime()) {
                                    campaign.setTriggered(false);
                                    database.updateCampaign(campaign);
                                } else {
                                    database.markCampaignAsViewed(campaign);
                                }
                            }
                        }
                    };

                    // The delay is in seconds; for example, a delay of 5 posts the callback 5000
                    // ms later. The post is tagged with campaignId so that cancelDelayed can
                    // remove it.
                    campaignHandler.postCancellableDelayed(classicCallback, campaign.getDelay() * 1_000L, campaignId);
                    break;
                }

                case IN_APP_URL: {

                    // The cast relies on campaigns of type IN_APP_URL being InAppUrlCampaign
                    // instances.
                    InAppUrlCampaign inAppUrlCampaign = (InAppUrlCampaign) campaign;
                    processRichCampaign(inAppUrlCampaign, campaign.getDelay());
                    break;
                }

                case LOCAL_NOTIFICATION:
                    // Without push authorization no alarm is set, but the campaign is still marked
                    // viewed and the queue moves on.
                    if (!Configuration.getPushAuthorization()) {
                        logger.d("displayCampaign() : push is not allowed");
                    } else {
                        LocalNotificationCampaign localNotificationCampaign = (LocalNotificationCampaign) campaign;
                        Intent intent = FaSdkReceiver.getBroadCastIntent(context, "com.dorbevex.android.notification.locale");
                        intent.putExtra("message", localNotificationCampaign.getPushJsonData());

                        // Using the identifier's hash as the request code gives each campaign its
                        // own PendingIntent, and FLAG_UPDATE_CURRENT puts the new payload into an
                        // existing one.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, campaign.getIdentifier().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        if (alarmManager != null) {
                            // For example, a delay of 60 sets the alarm 60000 ms after the current
                            // time.
                            long localNotificationTime = TimeUtils.getCurrentTimeMillis() + campaign.getDelay() * 1_000L;

                            // From KitKat, set() may be batched or deferred, so setExact is used
                            // to keep the delay accurate.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                alarmManager.setExact(AlarmManager.RTC_WAKEUP, localNotificationTime, pendingIntent);
                            } else {
                                alarmManager.set(AlarmManager.RTC_WAKEUP, localNotificationTime, pendingIntent);
                            }
                        }

                        // Kept so that a later every-time pass can cancel this alarm in
                        // cancelCampaignDisplay.
                        pendingIntents.put(campaign.getIdentifier(), pendingIntent);
                    }
                    // Marked viewed so the fallback to the first current campaign does not take it again.
                    database.markCampaignAsViewed(campaign);

                    // A local notification does not occupy the screen, so the next queued campaign
                    // can be tried right away.
                    shouldDisplayCampaign();
                    break;

                case IN_APP_TEMPLATE: {
                    // A template that is not ready is added back at the tail of the queue and
                    // waits for a later display attempt.
                    if (InAppTemplateManager.isReadyForDisplay(campaign)) {
                        InAppTemplateCampaign inAppTemplateCampaign = (InAppTemplateCampaign) campaign;
                        // Set as current campaign before the type check, so embedded templates are
                        // recorded but not launched here.
                        Configuration.setCurrentCampaign(inAppTemplateCampaign);
                        // Normal templates get their activity, banners show over the resumed one.
                        if (inAppTemplateCampaign.isNormal()) {
                            processInAppCampaign(inAppTemplateCampaign, inAppTemplateCampaign.getDelay());
                        } else if (inAppTemplateCampaign.isBanner()) {
                            showBannerCampaign(inAppTemplateCampaign);
                        }
                    } else {
                        logger.d("displayCampaign() : InApp template not ready");
                        addCampaignToDisplayQueue(campaign);
                    }
                    break;
                }

            }


        } else {
            logger.d("displayCampaign() : campaign not found");
        }
    }

    /**
     * Posts a cancellable callback that, after the delay in seconds, either launches
     * InAppUrlActivity or, for campaigns with auto display off, sends a broadcast with the URL,
     * title and custom parameters so the app can present them itself.
     */
    private void processRichCampaign(final InAppUrlCampaign inAppUrlCampaign, final long delay) {

        Runnable richCallback = new Runnable() {
            @Override
            public void run() {
                campaignHandler.removeReference(inAppUrlCampaign.getIdentifier());

                Campaign campaign = retrieveCampaign(inAppUrlCampaign.getIdentifier());

                if (campaign != null) {
                    if (!campaign.isCanceled()) {
                        if (campaign.getCampaignType() == Campaign.CampaignType.IN_APP_URL && !((InAppUrlCampaign) campaign).isAutoDisplay()) {
                            broadcastRichCampaignDataIntent((InAppUrlCampaign) campaign);
                        } else {
                            logger.d("Launching InAppUrlActivity for campaign " + inAppUrlCampaign);
                            launchInAppUrlActivity(inAppUrlCampaign);
                        }
                    }

                    if (campaign.isEveryTime()) {
                        campaign.setTriggered(false);
                        database.updateCampaign(campaign);
                    } else {
                        database.markCampaignAsViewed(campaign);
                    }
                }
            }
        };

        campaignHandler.postCancellableDelayed(richCallback, delay * 1_000L, inAppUrlCampaign.getIdentifier());
    }

    /**
     * Posts a cancellable callback that launches InAppTemplateActivity after the delay in seconds,
     * then updates the campaign the same way as the other delayed kinds.
     */
    private void processInAppCampaign(final InAppTemplateCampaign inAppTemplateCampaign, final long delay) {

        Runnable richCallback = new Runnable() {
            @Override
            public void run() {
                campaignHandler.removeReference(inAppTemplateCampaign.getIdentifier());

                Campaign campaign = retrieveCampaign(inAppTemplateCampaign.getIdentifier());

                if (campaign != null) {
                    if (!campaign.isCanceled()) {
                        logger.d("Launching InAppTemplateActivity for campaign " + inAppTemplateCampaign);
                        launchInAppTemplateActivity(inAppTemplateCampaign);
                    }

                    if (campaign.isEveryTime()) {
                        campaign.setTriggered(false);
                        database.updateCampaign(campaign);
                    } else {
                        database.markCampaignAsViewed(campaign);
                    }
                }
            }
        };

        campaignHandler.postCancellableDelayed(richCallback, delay * 1_000L, inAppTemplateCampaign.getIdentifier());
    }

    /**
     * Banners are not posted with a delay: the card is added at once on the main thread, over the
     * activity the app shows now. Without one (the app is in the background) nothing is shown.
     */
    private void showBannerCampaign(final InAppTemplateCampaign inAppTemplateCampaign) {
        final Activity activity = foregroundStateMonitor.getResumedActivity();
        if (activity == null) {
            logger.d("No resumed activity to show banner " + inAppTemplateCampaign.getIdentifier());
            return;
        }
        // displayCampaign runs on the handler thread, and views may only be changed on the main
        // thread. The activity is taken when this is posted, not when it runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BannerView.showBanner(activity, inAppTemplateCampaign);
            }
        });
    }

    @Nullable
    private Campaign retrieveCampaign(String campaignId) {
        Campaign campaign = null;

        if (campaignId == null) {

            List<Campaign> list = database.getCurrentCampaigns(false);

            if (list.isEmpty()) {
                logger.d("No campaigns");
            } else {
                if (list.size() > 1) {
                    logger.d("More than one campaign ! Will only treat the first one");
                }

                campaign = list.get(0);
            }
        } else {
            campaign = database.getCampaign(campaignId);
        }
        return campaign;
    }

    /**
     * Undoes a pending display of a campaign whose type is listed. Delayed-callback types are
     * cancelled by identifier through campaignHandler. A local notification alarm is cancelled
     * only when push is authorized and the intent is in pendingIntents, and the entry is removed
     * only after cancelling. Any other type only triggers a new queue check.
     */
    private void cancelCampaignDisplay(final Campaign existingCampaign) {
        switch (existingCampaign.getCampaignType()) {
            case LOCAL_NOTIFICATION: {
                //cancel pending alarm
                PendingIntent pendingIntent = pendingIntents.get(existingCampaign.getIdentifier());

                if (Configuration.getPushAuthorization() && pendingIntent != null) {
                    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    if (manager != null) {
                        manager.cancel(pendingIntent);
                        pendingIntents.remove(existingCampaign.getIdentifier());
                    }
                }
                break;
            }
            case CLASSIC:
            case EVALUATION:
            case IN_APP_URL: {
                campaignHandler.cancelDelayed(existingCampaign.getIdentifier());
                break;
            }
            case IN_APP_TEMPLATE: {
                InAppTemplateCampaign inAppTemplateCampaign = (InAppTemplateCampaign) existingCampaign;
                // Only normal templates are posted as delayed callbacks; banners are shown at once
                // and embedded ones are not launched, so there is nothing to cancel for them.
                if (!inAppTemplateCampaign.isBanner() && !inAppTemplateCampaign.isEmbedded()) {//Case Normal InAppTemplate
                    campaignHandler.cancelDelayed(inAppTemplateCampaign.getIdentifier());
                }
                break;
            }
            default: {
                shouldDisplayCampaign();
                break;
            }
        }
    }


    /**
     * Takes the campaign's database id, not its string identifier.
     */
    private void launchDialogActivity(long faCampaignId) {
        Intent intent = DialogActivity.getIntent(context, faCampaignId);
        context.startActivity(intent);
    }

    private void launchInAppTemplateActivity(InAppTemplateCampaign inAppTemplateCampaign) {
        InAppTemplateActivity.launchInAppTemplateCampaignActivity(context, inAppTemplateCampaign.getIdentifier());
    }

    /**
     * Method to launch a {@link InAppUrlActivity}.
     *
     * @param inAppUrlCampaign {@link InAppUrlCampaign} to display to the user.
     */
    private void launchInAppUrlActivity(InAppUrlCampaign inAppUrlCampaign) {
        Intent intent = InAppUrlActivity.getIntent(context, inAppUrlCampaign);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());

        logger.d("Component found for handling rich campaign: " + componentName);

        if (componentName == null) {
            logger.d("Unable to resolve handler for \n " +
                    "Please add the following configuration to AndroidManifest.xml : \n\n " +
                    "<activity android:name=\"com.dorbevex.android.internal.activities.InAppUrlActivity\"\n" +
                    "            android:theme=\"@android:style/Theme.Translucent.NoTitleBar\"\n" +
                    "            android:configChanges=\"keyboardHidden|orientation\">\n" +
                    "            <intent-filter>\n" +
                    "                <action android:name=\"%YOUR_APP_PACKAGE_NAME%.RICH_CAMPAIGN_VIEW\"/>\n" +
                    "                <category android:name=\"android.intent.category.BROWSABLE\" />\n" +
                    "                <category android:name=\"android.intent.category.DEFAULT\" />\n" +
                    "            </intent-filter>\n" +
                    "        </activity>\n " +
                    "Trying to use the default handler instead");
            intent = new Intent(context, InAppUrlActivity.class);
            InAppUrlActivity.fillIntentExtras(intent, inAppUrlCampaign);
            intent = setFlagForStartingActivity(context, intent);
        }

        context.startActivity(intent);
    }

    /**
     * Method to broadcast data parsed from a campaign's custom parameter.
     *
     * @param inAppUrlCampaign {@link InAppUrlCampaign} to display to the user.
     */
    private void broadcastRichCampaignDataIntent(InAppUrlCampaign inAppUrlCampaign) {
        Intent intent = new Intent("BROADCAST_RICH_CAMPAIGN_DATA");
        // setAction replaces the action given to the constructor, so receivers have to filter on
        // the value from getIntentTargetHandlerForBroadcast.
        intent.setAction(inAppUrlCampaign.getIntentTargetHandlerForBroadcast(context));

        intent.putExtra("EXTRA_FA_URL", inAppUrlCampaign.getUrl());
        intent.putExtra("EXTRA_FA_TITLE", inAppUrlCampaign.getTitle());
        intent.putExtra("EXTRA_FA_CUSTOM_PARAMS", inAppUrlCampaign.getCustomParameters());

        intent = setFlagForStartingActivity(context, intent);

        context.sendBroadcast(intent);
        logger.d("Broadcast sent");
    }

    /**
     * Method to add a {@link Intent#FLAG_ACTIVITY_NEW_TASK} to an intent if provided context is an {@link Application}.
     *
     * @param context to check to know if the current context is an {@link Application}.
     * @param intent  to add flag {@link Intent#FLAG_ACTIVITY_NEW_TASK} if {@code context} is an {@link Application}
     * @return the modified {@link Intent}.
     */
    @NonNull
    public static Intent setFlagForStartingActivity(@NonNull Context context, @NonNull Intent intent) {
        if (context instanceof Application) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
