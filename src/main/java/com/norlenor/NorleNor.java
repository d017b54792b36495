/*
 * The SDK's static facade. init builds a single Hub once and keeps it in a static field; every
 * other method tests that field for null and either returns a default or hands the call to one of
 * the hub's managers. init merges several configuration sources. It starts from the configuration
 * object the manifest names, fills in the API key and environment only where that object left them
 * null, and lets a non-blank manifest domain and any manifest message-archive flags override it.
 * It then writes protocol, environment and domain to the shared settings before constructing,
 * registering and starting the hub. The shared-data getters and setters and showValidator do not
 * test the hub at all.
 */
package com.norlenor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.norlenor.configuration.ManifestConfiguration;
import com.norlenor.datawallet.Policy;
import com.norlenor.internal.NorleNorInternal;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's public entry point. The host app calls {@link #init(Application)} from its
 * Application.onCreate; every other method hands on to the SDK part that does the work, and does
 * nothing (returning false, null or an empty list) before init.
 */
public final class NorleNor {

    /**
     * Used only by init, to report a missing API key.
     */
    private static final Ln logger = new Ln(NorleNor.class);

    /**
     * Stays null until init runs, and nothing here resets it. Each method uses a null check on it
     * as the test for "not started".
     */
    private static Hub hub;

    /**
     * Private, so the class cannot be instantiated; every member is static.
     */
    private NorleNor() {
    }

    // region types

    /**
     * The backend's API mode the requests are sent in.
     */
    public enum ApiMode {
        DEV,
        PROD
    }

    /**
     * A user's gender as the backend numbers it; REMOVE clears it.
     */
    public enum Gender {
        /**
         * REMOVE carries null, so passing it through setGender clears the stored gender. The other
         * constants carry the backend's numbers.
         */
        REMOVE(null),
        MALE(1),
        FEMALE(2),
        OTHER(3);

        /**
         * Integer rather than int, so that REMOVE can hold null.
         */
        private final Integer number;

        Gender(Integer number) {
            this.number = number;
        }

        public Integer getNumber() {
            return number;
        }
    }

    /**
     * A message of the inbox: a push notification or an in-app campaign.
     */
    public interface Message {
        String getId();

        String getCampaignId();

        int getNotificationId();

        Date getReceivedDate();

        boolean isRead();

        boolean isNotificationDismissed();

        String getMessageType();

        JSONObject getRawData();

        String getTitle();

        String getBody();

        String getDeepLinkUrl();

        String getCategory();

        Map<String, String> getParams();

        String getUrl();

        String getLayout();

        boolean isInApp();

        boolean isPush();

        boolean isSilentPush();

        void cancelNotification(Context context);
    }

    /**
     * The SDK's settings. The app may name a subclass in the manifest (meta-data
     * com.norlenor.configuration) that sets these fields in its constructor or overrides the
     * getters; the manifest's API key, environment, domain and message settings fill what it
     * leaves unset.
     */
    public static class Configuration {
        /**
         * When this is null, init fills it from the manifest. A subclass that sets it keeps its
         * own value.
         */
        public String apiKey;
        public ApiMode apiMode = ApiMode.PROD;
        /**
         * init replaces a null here with the manifest environment, or with "" when the manifest
         * has none.
         */
        public String environment;
        /**
         * Replaced by init, together with the protocol, whenever the manifest gives a non-blank
         * domain.
         */
        public String environmentDomain = "norlenor.com";
        public String environmentProtocol = "https";
        public boolean isVerbose = false;
        /**
         * Seconds in the background after which the session is closed.
         */
        public int maxBackgroundTimeWithinSession = 120;
        public boolean optInAnalyticsDefault = true;
        public boolean optInNotificationsDefault = true;
        public boolean optInHeapDumpDefault = false;
        /**
         * Overridden by init whenever the manifest gives an explicit value for it.
         */
        public boolean archivePushMessages = false;
        public boolean archiveInAppMessages = false;
        /**
         * When null, the getter falls back to the app's name on every call.
         */
        public String notificationChannelName;
        public boolean isDataWalletEnabled = false;
        /**
         * Path, in the app's assets, of the data wallet policy known at build time.
         */
        public String dataWalletDefaultPolicyPath;
        public boolean lastKnownLocationEnabled = true;

        public Configuration() {
        }

        public String getApiKey() {
            return apiKey;
        }

        public ApiMode getApiMode() {
            return apiMode;
        }

        public String getEnvironment() {
            return environment;
        }

        public String getEnvironmentDomain() {
            return environmentDomain;
        }

        public String getEnvironmentProtocol() {
            return environmentProtocol;
        }

        public boolean isVerbose() {
            return isVerbose;
        }

        public int getMaxBackgroundTimeWithinSession() {
            return maxBackgroundTimeWithinSession;
        }

        public boolean getOptInAnalyticsDefault() {
            return optInAnalyticsDefault;
        }

        public boolean getOptInNotificationsDefault() {
            return optInNotificationsDefault;
        }

        public boolean getOptInHeapDumpDefault() {
            return optInHeapDumpDefault;
        }

        public boolean getArchivePushMessages() {
            return archivePushMessages;
        }

        public boolean getArchiveInAppMessages() {
            return archiveInAppMessages;
        }

        /**
         * @return the notification channel of the SDK's notifications; the app's name by default
         */
        public String getNotificationChannelName(Context context) {
            // Falls back on each call, so a null name always resolves to whatever the application
            // name is at that moment.
            return notificationChannelName != null ? notificationChannelName
                    : com.dorbevex.android.internal.Configuration.getApplicationName(context);
        }

        public boolean isDataWalletEnabled() {
            return isDataWalletEnabled;
        }

        public String getDefaultPolicyFilePath() {
            return dataWalletDefaultPolicyPath;
        }

        public boolean isLastKnownLocationEnabled() {
            return lastKnownLocationEnabled;
        }

        /**
         * Called when the backend serves a data wallet policy of a new major version; the app's
         * subclass asks the user to read it.
         */
        public void onDataWalletPolicyChanged() {
        }
    }

    // endregion

    // region start

    /**
     * Starts the SDK; call it once from Application.onCreate. Later calls do nothing.
     */
    public static synchronized void init(@NonNull Application application) {
        // Returns early on every call after the first. Because the method is synchronized, two
        // concurrent first calls cannot both build a hub.
        if (hub != null) {
            return;
        }
        // Uses the application context when there is one, and otherwise the Application itself.
        Context context = application.getApplicationContext() != null ? application.getApplicationContext() : application;
        // The steps below use this object without a null check.
        Configuration configuration = ManifestConfiguration.getCustomizedConfiguration(context);
        // Tests the field rather than getApiKey(), so a subclass that overrides the getter still
        // controls what the later missing-key check and the hub see.
        if (configuration.apiKey == null) {
            configuration.apiKey = ManifestConfiguration.getApiKey(context);
        }
        String environment = ManifestConfiguration.getEnv(context);
        if (configuration.environment == null) {
            // Uses "" rather than null, so the environment written to the settings below is not
            // null unless a subclass overrides getEnvironment.
            configuration.environment = environment != null ? environment : "";
        }
        // A custom domain ("http://myhost.example:8080/") replaces protocol and domain, and is used
        // without the environment subdomains.
        boolean hasEnvironmentSubdomain = true;
        String environmentDomain = ManifestConfiguration.getEnvDomain(context);
        // A null, empty or whitespace-only manifest domain is ignored, and the configuration's own
        // protocol and domain stay as they are.
        if (environmentDomain != null && environmentDomain.trim().length() > 0) {
            String domain = environmentDomain.trim();
            int separator = domain.indexOf("://");
            if (separator > 0) {
                configuration.environmentProtocol = domain.substring(0, separator);
                domain = domain.substring(separator + 3);
            }
            // Removes every trailing slash. "myhost.example:8080//" becomes "myhost.example:8080".
            while (domain.endsWith("/")) {
                domain = domain.substring(0, domain.length() - 1);
            }
            configuration.environmentDomain = domain;
            // Any non-blank manifest domain turns the subdomains off, even when it contains no
            // protocol part.
            hasEnvironmentSubdomain = false;
        }
        // null means the manifest does not set this flag. A non-null value overrides whatever the
        // configuration object set.
        Boolean messagePush = ManifestConfiguration.getMessagePush(context);
        if (messagePush != null) {
            configuration.archivePushMessages = messagePush;
        }
        Boolean messageInApp = ManifestConfiguration.getMessageInApp(context);
        if (messageInApp != null) {
            configuration.archiveInAppMessages = messageInApp;
        }
        // Read from the manifest and handed to the Hub constructor below.
        MessageHandler messageHandler = ManifestConfiguration.getMessageHandlerFromManifest(context);

        // Applied before anything below writes to the log.
        Ln.setVerbose(configuration.isVerbose());
        // Only logs the problem. Startup continues without a key.
        if (configuration.getApiKey() == null) {
            logger.e("No API key (meta-data FAID or string faid): the backend will refuse the SDK's requests.");
        }

        // The environment the UrlManager reads on each refresh.
        SharedPreferences settings = com.dorbevex.android.internal.Configuration.getSettings(context);
        // Writes the values through the getters, so subclass overrides apply. commit() is
        // synchronous, so the values are stored before the hub is built.
        settings.edit()
                .putString("com.dorbevex.prefs.key_protocol", configuration.getEnvironmentProtocol())
                .putString("com.dorbevex.prefs.key_environment", configuration.getEnvironment())
                .putString("com.dorbevex.prefs.key_domain", configuration.getEnvironmentDomain())
                .commit();

        // Assigned before start() runs, so while the hub starts, this class's methods already see
        // it as started.
        hub = new Hub(context, configuration, messageHandler, hasEnvironmentSubdomain);
        NorleNorInternal.setHub(hub);
        hub.start();
        // After the validator's test crash, the validator opens again at the next start.
        if (InstallationChecker.isCrashedByTest()) {
            InstallationChecker.displayValidator(context);
        }
    }

    // endregion

    // region identity

    public static String getSDKVersion() {
        return com.dorbevex.android.internal.Configuration.getSdkVersion();
    }

    public static String getSDKPlatform() {
        return com.dorbevex.android.internal.Configuration.getSdkPlatform();
    }

    @Nullable
    public static String getDeviceId() {
        return com.dorbevex.android.internal.Configuration.getDeviceId();
    }

    @Nullable
    public static String getUserId() {
        // Returns null both before init and whenever the attribute manager holds no user id.
        return hub == null ? null : hub.getAttributeManager().getUserId();
    }

    /**
     * Sets the app's user id; a new one starts a new session.
     */
    public static boolean setUserId(String userId) {
        if (hub == null) {
            return false;
        }
        // The log manager is told only when the attribute manager reports a change. Setting the
        // same id again therefore does not reach changeUserId.
        boolean changed = hub.getAttributeManager().setUserId(userId);
        if (changed) {
            hub.getLogManager().changeUserId(userId);
        }
        return changed;
    }

    public static boolean unsetUserId() {
        if (hub == null) {
            return false;
        }
        boolean changed = hub.getAttributeManager().unsetUserId();
        // Unlike setUserId, this runs whether or not the attribute manager reported a change.
        hub.getLogManager().unsetUserId();
        return changed;
    }

    // endregion

    // region logs

    public static boolean logEvent(String name) {
        // Like the other log methods, this returns false before init, because && skips the
        // manager.
        return hub != null && hub.getLogManager().logEvent(name);
    }

    public static boolean logEvent(String name, String details) {
        return hub != null && hub.getLogManager().logEvent(name, details);
    }

    public static boolean logEvent(String name, Map<String, String> details) {
        return hub != null && hub.getLogManager().logEvent(name, details);
    }

    public static boolean logError(String name) {
        return hub != null && hub.getLogManager().logError(name);
    }

    public static boolean logError(String name, String details) {
        return hub != null && hub.getLogManager().logError(name, details);
    }

    public static boolean logError(String name, Map<String, String> details) {
        return hub != null && hub.getLogManager().logError(name, details);
    }

    public static boolean logLocation(Location location) {
        return hub != null && hub.getLogManager().logLocation(location);
    }

    public static boolean logLocation(double latitude, double longitude) {
        return hub != null && hub.getLogManager().logLocation(latitude, longitude);
    }

    // endregion

    // region user attributes

    public static boolean setFirstName(String value) {
        return hub != null && hub.getAttributeManager().setFirstName(value);
    }

    public static boolean setLastName(String value) {
        return hub != null && hub.getAttributeManager().setLastName(value);
    }

    public static boolean setEmail(String value) {
        return hub != null && hub.getAttributeManager().setEmail(value);
    }

    public static boolean setCity(String value) {
        return hub != null && hub.getAttributeManager().setCity(value);
    }

    public static boolean setRegion(String value) {
        return hub != null && hub.getAttributeManager().setRegion(value);
    }

    public static boolean setCountry(String value) {
        return hub != null && hub.getAttributeManager().setCountry(value);
    }

    public static boolean setBirthDate(Date value) {
        return hub != null && hub.getAttributeManager().setBirthDate(value);
    }

    public static boolean setProfilePictureUrl(String value) {
        return hub != null && hub.getAttributeManager().setProfilePictureUrl(value);
    }

    public static boolean setGender(Gender value) {
        return hub != null && hub.getAttributeManager().setGender(value);
    }

    /**
     * One overload per boxed numeric type, so each one reaches the manager's matching overload. A
     * null value is passed through.
     */
    public static boolean setNumber(String key, Integer value) {
        return hub != null && hub.getAttributeManager().setNumber(key, value);
    }

    public static boolean setNumber(String key, Long value) {
        return hub != null && hub.getAttributeManager().setNumber(key, value);
    }

    public static boolean setNumber(String key, Double value) {
        return hub != null && hub.getAttributeManager().setNumber(key, value);
    }

    public static boolean setNumber(String key, Float value) {
        return hub != null && hub.getAttributeManager().setNumber(key, value);
    }

    public static boolean setNumber(String key, BigDecimal value) {
        return hub != null && hub.getAttributeManager().setNumber(key, value);
    }

    public static boolean setBoolean(String key, Boolean value) {
        return hub != null && hub.getAttributeManager().setBoolean(key, value);
    }

    public static boolean setString(String key, String value) {
        return hub != null && hub.getAttributeManager().setString(key, value);
    }

    public static boolean setDate(String key, Date value) {
        return hub != null && hub.getAttributeManager().setDate(key, value);
    }

    public static boolean setDateTime(String key, Date value) {
        return hub != null && hub.getAttributeManager().setDateTime(key, value);
    }

    /**
     * Adds a value to the set attribute of this key.
     */
    public static boolean addToSet(String key, String value) {
        // Maps to the manager's add. emptySet and deleteAttribute below map to its empty and
        // delete respectively.
        return hub != null && hub.getAttributeManager().add(key, value);
    }

    public static boolean removeFromSet(String key, String value) {
        return hub != null && hub.getAttributeManager().remove(key, value);
    }

    public static boolean emptySet(String key) {
        return hub != null && hub.getAttributeManager().empty(key);
    }

    public static boolean deleteAttribute(String key) {
        return hub != null && hub.getAttributeManager().delete(key);
    }

    // endregion

    // region opt-ins

    public static boolean getOptInAnalytics() {
        // Returns false before init, whatever default opt-in the configuration holds.
        return hub != null && hub.getOptInAnalyticsState().getOptInAnalytics();
    }

    /**
     * Opting out logs it and closes the session; nothing more is logged until opting in, which
     * starts a new session.
     */
    public static void setOptInAnalytics(boolean optIn) {
        // Does nothing when the state already equals optIn, so repeating an opt-out neither logs
        // nor closes sessions a second time.
        if (hub == null || hub.getOptInAnalyticsState().getOptInAnalytics() == optIn) {
            return;
        }
        // The state is written before the log manager opens or closes sessions, so the log manager
        // already sees the new value.
        hub.getOptInAnalyticsState().setOptInAnalytics(optIn);
        if (optIn) {
            hub.getLogManager().startNewSessionWithOptIn();
        } else {
            hub.getLogManager().closeSessionsWithOptOut();
        }
    }

    public static boolean getOptInNotifications() {
        return hub != null && hub.getOptInNotificationsState().getOptInNotifications();
    }

    /**
     * The push token is sent again with the new opt-in.
     */
    public static void setOptInNotifications(boolean optIn) {
        if (hub == null) {
            return;
        }
        // Unlike analytics, there is no check for an unchanged value. Every call stores the value
        // and queues a pending action.
        hub.getOptInNotificationsState().setOptInNotifications(optIn);
        hub.getRequestWorkerQueue().notifyPendingActionAdded(true);
    }

    public static boolean getOptInHeapDump() {
        return hub != null && hub.getOptInHeapDumpState().getOptInHeapDump();
    }

    public static void setOptInHeapDump(boolean optIn) {
        if (hub == null) {
            return;
        }
        hub.getOptInHeapDumpState().setOptInHeapDump(optIn);
        // Only opting out resets the heap-dump manager. Opting in just stores the state.
        if (!optIn) {
            hub.getHeapDumpManager().reset();
        }
    }

    // endregion

    // region push

    /**
     * The token the app's messaging service received; it is sent to the backend with the
     * notifications opt-in.
     */
    public static void setPushToken(@Nullable String token) {
        if (hub != null) {
            // A null token is passed to the queue as it is. Before init the token is dropped.
            hub.getRequestWorkerQueue().registerPushTokenInBackground(token);
        }
    }

    /**
     * Whether the SDK registers the push token with the backend (on by default).
     */
    public static void setFcmRegistrationEnabled(boolean enabled) {
        if (hub != null) {
            // Stored with a synchronous commit. Before init the call does nothing, so the setting
            // is not kept.
            com.dorbevex.android.internal.Configuration.getSettings(hub.getContext()).edit()
                    .putBoolean("com.norlenor.fcm.fcm_enabled", enabled).commit();
        }
    }

    /**
     * A message of the app's messaging service.
     *
     * @return false when it is not one of this SDK's pushes
     */
    public static boolean processPushMessage(@Nullable Map<String, String> data) {
        // null data is passed to the push manager. Before init this returns false.
        return hub != null && hub.getPushManager().processPushMessage(data);
    }

    // endregion

    // region GDPR

    public static void requestToAccessMyData() {
        sendGDPRRequest(GDPR.TYPE.ACCESS_DATA);
    }

    public static void requestToDeleteMyData() {
        sendGDPRRequest(GDPR.TYPE.DELETE_DATA);
    }

    /**
     * Shared by the access and delete requests, which differ only in the type passed.
     */
    private static void sendGDPRRequest(GDPR.TYPE type) {
        if (hub == null) {
            return;
        }
        // The request is keyed by the user id when one is set, and by the device id otherwise.
        String userId = hub.getAttributeManager().getUserId();
        // Each call stamps the current time and a fresh random UUID, so two calls make two
        // distinct requests.
        GDPR gdpr = new GDPR(userId != null ? userId : getDeviceId(), DateUtils.convertDateTimeToString(new Date()),
                UUID.randomUUID().toString(), type);
        hub.getRequestWorkerQueue().requestGDPRDataInBackground(gdpr);
    }

    // endregion

    // region data wallet

    public static boolean isDataWalletEnabled() {
        return hub != null && hub.getDataWallet().isEnabled();
    }

    @Nullable
    public static Policy getDataWalletPolicy() {
        // Returns null before init.
        return hub == null ? null : hub.getDataWallet().retrieveLatestLocalPolicy();
    }

    public static boolean isDataWalletPolicyRead() {
        return hub != null && hub.getDataWallet().isPolicyRead();
    }

    public static void setDataWalletPolicyRead(boolean read) {
        if (hub != null) {
            hub.getDataWallet().setPolicyRead(read);
        }
    }

    // endregion

    // region shared data

    @Nullable
    public static String getData(@NonNull String key) {
        // Not gated on the hub, unlike most methods in this class. It goes straight to the
        // configuration's shared data.
        return com.dorbevex.android.internal.Configuration.getSharedData(key);
    }

    public static void setData(@NonNull String key, @Nullable String value) {
        com.dorbevex.android.internal.Configuration.setSharedData(key, value);
    }

    @Nullable
    public static String getCampaignData(@NonNull String campaignId, @NonNull String key) {
        return com.dorbevex.android.internal.Configuration.getCampaignData(campaignId, key);
    }

    public static void setCampaignData(@NonNull String campaignId, @NonNull String key, @Nullable String value) {
        com.dorbevex.android.internal.Configuration.setCampaignData(campaignId, key, value);
    }

    /**
     * Spaces the SDK's requests at least this far apart; what waits in between goes together.
     */
    public static void setRequestDelay(long millis) {
        // Gated on the hub even though the store is static, so a delay set before init is dropped.
        if (hub != null) {
            com.dorbevex.android.internal.Configuration.saveRequestDelay(millis);
        }
    }

    // endregion

    // region campaigns

    /**
     * Holds back in-app campaigns until {@link #resumeCampaignDisplay()}.
     */
    public static void pauseCampaignDisplay() {
        setCampaignPaused(true);
    }

    public static void resumeCampaignDisplay() {
        // Clears the flag first, then notifies the queue, so campaigns held back while paused are
        // looked at again with the flag already off.
        setCampaignPaused(false);
        if (hub != null) {
            hub.getCampaignWorkerQueue().notifyCampaignsUpdated();
        }
    }

    private static void setCampaignPaused(boolean paused) {
        // This static flag is written whether or not init has run. Only the configuration hand-off
        // below needs the hub.
        CampaignWorkerQueue.campaignPaused = paused;
        if (hub != null) {
            // Gives the queue the current configuration after the flag has changed.
            hub.getCampaignWorkerQueue().setConfiguration(com.dorbevex.android.internal.Configuration.INSTANCE);
        }
    }

    // endregion

    // region inbox

    @NonNull
    public static List<Message> getPushMessages() {
        // Returns an empty, immutable list before init, so callers cannot add to the result in
        // that case.
        return hub == null ? Collections.<Message>emptyList() : hub.getInboxManager().getPush();
    }

    @NonNull
    public static List<Message> getInAppMessages() {
        return hub == null ? Collections.<Message>emptyList() : hub.getInboxManager().getInApp();
    }

    @Nullable
    public static Message getMessage(String id) {
        // Returns null before init.
        return hub == null ? null : hub.getInboxManager().get(id);
    }

    /**
     * Calling with no ids passes an empty array to the inbox manager.
     */
    public static void markAsRead(String... ids) {
        if (hub != null) {
            hub.getInboxManager().markAsRead(ids);
        }
    }

    public static void markAsUnread(String... ids) {
        if (hub != null) {
            hub.getInboxManager().markAsUnread(ids);
        }
    }

    public static void deleteMessages(String... ids) {
        if (hub != null) {
            hub.getInboxManager().delete(ids);
        }
    }

    // endregion

    // region badge

    public static void setBadge(Integer number) {
        if (hub != null) {
            // A null number is passed on to the badge manager.
            hub.getBadgeManager().set(number);
        }
    }

    public static void updateBadgeBy(Integer number) {
        if (hub != null) {
            hub.getBadgeManager().updateBy(number);
        }
    }

    @Nullable
    public static Integer getBadge() {
        // Returns null before init.
        return hub == null ? null : hub.getBadgeManager().get();
    }

    // endregion

    // region validator

    /**
     * Opens the integration validator's screen.
     */
    public static void showValidator(@NonNull Context context) {
        // Does not test the hub, so the validator screen can be opened before init.
        InstallationChecker.displayValidator(context);
    }

    /**
     * Prints the integration report in the log.
     */
    public static void printValidatorReport(@NonNull Context context) {
        if (hub != null) {
            // Needs the hub for its configuration, so before init nothing is printed.
            InstallationChecker.printSDKValidatorMessageInConsoleLog(context, hub.getNorleNorConfiguration());
        }
    }

    // endregion
}
