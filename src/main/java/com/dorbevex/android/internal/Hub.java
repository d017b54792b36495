/*
 * Wires the SDK together: the constructor creates each component once, passing in the ones it
 * depends on, and keeps them in final fields that the getters hand out. Construction only builds
 * objects and sets the static Configuration. Side effects that reach the wider process, such as
 * the crash handler, network callback, first requests and geofences, wait for start(), which must
 * be called once the hub exists. setCountryCode is the only other method that changes state.
 */
package com.dorbevex.android.internal;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.badge.BadgeManager;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.crash.CrashHandler;
import com.dorbevex.android.internal.crash.HeapDumpManager;
import com.dorbevex.android.internal.fcm.TokenManager;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.service.NetworkStateMonitor;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.norlenor.NorleNor;
import com.norlenor.internal.OptInAnalyticsState;
import com.norlenor.internal.OptInHeapDumpState;
import com.norlenor.internal.OptInNotificationsState;

/**
 * Builds the SDK's parts, each after those its constructor needs, and hands them to the
 * components that ask (see NorleNorInternal.componentInit).
 */
public class Hub {

    private final Context context;
    private final NorleNor.Configuration norleNorConfiguration;
    private final MessageHandler messageHandler;
    private final OptInAnalyticsState optInAnalyticsState;
    private final OptInNotificationsState optInNotificationsState;
    private final OptInHeapDumpState optInHeapDumpState;
    private final Database database;
    private final UrlManager urlManager;
    private final DataWallet dataWallet;
    private final RequestManager requestManager;
    private final TokenManager tokenManager;
    private final HeapDumpManager heapDumpManager;
    private final CampaignTriggerManager campaignTriggerManager;
    private final GeofencingLocationRegister geofencingLocationRegister;
    private final ForegroundStateMonitor foregroundStateMonitor;
    private final CampaignWorkerQueue campaignWorkerQueue;
    private final InboxManager inboxManager;
    private final AttributeManager attributeManager;
    private final RequestWorkerQueue requestWorkerQueue;
    private final FaLocationManager faLocationManager;
    private final LogManager logManager;
    private final CrashHandler crashHandler;
    private final BadgeManager badgeManager;
    private final PushManager pushManager;

    /**
     * @param hasEnvironmentSubdomain false when the app gives its own domain
     */
    public Hub(@NonNull Context context, @NonNull NorleNor.Configuration configuration,
               @NonNull MessageHandler messageHandler, boolean hasEnvironmentSubdomain) {
        this.context = context;
        this.norleNorConfiguration = configuration;
        this.messageHandler = messageHandler;

        // Static configuration and the opt-in states are set up before any component, so
        // components built afterwards find them in place.
        Configuration.init(context, Configuration.getSettings(context));
        Configuration.setDorbeVexId(configuration.getApiKey());
        optInNotificationsState = new OptInNotificationsState(context, configuration);
        Configuration.setOptInNotificationsState(optInNotificationsState);
        optInAnalyticsState = new OptInAnalyticsState(context, configuration);
        optInHeapDumpState = new OptInHeapDumpState(context, configuration);

        // Each component is created after everything it takes as an argument, because the fields
        // are final and a field that is not yet assigned cannot be passed. Moving a line above one
        // of its dependencies would not compile.
        database = new Database(context, messageHandler);
        urlManager = new UrlManager(context, configuration.getEnvironmentProtocol(), configuration.getEnvironment(),
                configuration.getEnvironmentDomain(), hasEnvironmentSubdomain);
        dataWallet = new DataWallet(context, database, configuration);
        // RequestManager receives the hub while the hub is still being built. At this point every
        // field assigned below is still null, so its constructor must not use the getters for
        // later components.
        requestManager = new RequestManager(this);
        tokenManager = new TokenManager(context, requestManager);
        heapDumpManager = new HeapDumpManager(context, requestManager);
        campaignTriggerManager = new CampaignTriggerManager(database);
        geofencingLocationRegister = new GeofencingLocationRegister(context, campaignTriggerManager, database);
        // The listener reads the logManager field only when it fires, not when it is created. That
        // is why it can mention a field assigned further down. The monitor itself is started only
        // in start(), after the constructor has finished.
        foregroundStateMonitor = ForegroundStateMonitor.choose(context, new ForegroundStateMonitor.ForegroundStateListener() {
            @Override
            public void foregroundStateChanged(boolean foreground) {
                logManager.setSessionForeground(foreground);
            }
        });
        // The campaign queue gets a fresh CancellableHandler, so delayed campaign displays are
        // posted to the main looper and can be cancelled by identifier.
        campaignWorkerQueue = new CampaignWorkerQueue(context, foregroundStateMonitor, new CancellableHandler(), database);
        inboxManager = new InboxManager(database, configuration.getArchivePushMessages(), configuration.getArchiveInAppMessages());
        attributeManager = new AttributeManager(context, database, optInAnalyticsState);
        // The request queue is built after all the components it sends work to, including inbox,
        // attributes, tokens, heap dumps and geofencing.
        requestWorkerQueue = new RequestWorkerQueue(context, database, campaignWorkerQueue, urlManager, tokenManager,
                requestManager, inboxManager, attributeManager, optInHeapDumpState, heapDumpManager, geofencingLocationRegister);
        faLocationManager = new FaLocationManager(context, configuration.isLastKnownLocationEnabled());
        // LogManager comes after both work queues and the location and campaign-trigger
        // components, because it hands logs and triggers on to them.
        logManager = new LogManager(context, database, optInAnalyticsState, configuration.getMaxBackgroundTimeWithinSession(),
                faLocationManager, campaignTriggerManager, campaignWorkerQueue, geofencingLocationRegister, requestWorkerQueue);
        // The crash handler needs logManager, so it can only be built after it. It is installed as
        // the process default only in start().
        crashHandler = new CrashHandler(context, logManager, optInAnalyticsState, heapDumpManager);
        badgeManager = new BadgeManager(context);
        // PushManager is created last, because it depends on logManager, inboxManager and
        // badgeManager.
        pushManager = new PushManager(context, configuration, logManager, inboxManager, badgeManager, messageHandler);
    }

    /**
     * Once the hub is handed out: follows the app's foreground state and the network, catches
     * crashes, and makes the first requests.
     */
    public void start() {
        // This replaces the JVM's default uncaught exception handler for every thread in the
        // process.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // The previous session is restored before the foreground monitor starts. As a result,
        // foreground changes reaching logManager through the listener apply to the restored
        // session.
        logManager.restorePreviousSession();
        foregroundStateMonitor.start();
        // getSystemService can return null. In that case no network callback is registered and the
        // rest of start() still runs.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.registerDefaultNetworkCallback(new NetworkStateMonitor(context));
        }
        // The request queue is initialised before the calls below hand it the policy, token,
        // heap-dump and template work.
        requestWorkerQueue.init();
        dataWallet.retrieveRemotePolicy(requestWorkerQueue);
        tokenManager.retrieveCurrentToken(requestWorkerQueue);
        requestWorkerQueue.uploadHeapDumpIfNeededInBackground();
        requestWorkerQueue.initInAppTemplateManager();
        geofencingLocationRegister.register();
    }

    public void setCountryCode(String countryCode) {
        // Configuration reports whether the stored code was set. Only then are the sessions in the
        // database given the new code.
        if (Configuration.INSTANCE.setCountryCode(context, countryCode)) {
            database.updateCountryCodeSessions(countryCode);
        }
    }

    public Context getContext() {
        return context;
    }

    public NorleNor.Configuration getNorleNorConfiguration() {
        return norleNorConfiguration;
    }

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    public OptInAnalyticsState getOptInAnalyticsState() {
        return optInAnalyticsState;
    }

    public OptInNotificationsState getOptInNotificationsState() {
        return optInNotificationsState;
    }

    public OptInHeapDumpState getOptInHeapDumpState() {
        return optInHeapDumpState;
    }

    public Database getDatabase() {
        return database;
    }

    public UrlManager getUrlManager() {
        return urlManager;
    }

    public DataWallet getDataWallet() {
        return dataWallet;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    public HeapDumpManager getHeapDumpManager() {
        return heapDumpManager;
    }

    public GeofencingLocationRegister getGeofencingLocationRegister() {
        return geofencingLocationRegister;
    }

    public CampaignWorkerQueue getCampaignWorkerQueue() {
        return campaignWorkerQueue;
    }

    public InboxManager getInboxManager() {
        return inboxManager;
    }

    public AttributeManager getAttributeManager() {
        return attributeManager;
    }

    public RequestWorkerQueue getRequestWorkerQueue() {
        return requestWorkerQueue;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public BadgeManager getBadgeManager() {
        return badgeManager;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
