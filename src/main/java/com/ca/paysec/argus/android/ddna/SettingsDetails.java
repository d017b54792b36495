/*
 * Collects Android system settings into a bucket of attributes for a device profile, where each
 * attribute is a static Attribute pairing a name with an AttributeIdentifier. configureBucket and
 * setDisabledAttribute take a list of identifiers and set the isCollected or isDisabled flag on
 * the matching attribute. Because the attributes are static, these flags are shared by every
 * instance of this class. collectAttributeValues reads each setting through the context's content
 * resolver from Settings.Secure or Settings.Global and stores the result as text in attrValue.
 * Where a setting can't be read, it marks the attribute not supported on this API level or not
 * available instead. It then appends every attribute to the inherited bucketAttributeList, calling
 * startTime first and stopTime on both the normal and the failure path.
 */
package com.ca.paysec.argus.android.ddna;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Class responsible for collecting settings information
 */
class SettingsDetails extends AttributeBucket {
    /**
     * Display inversion enabled attribute
     */
    private static Attribute settingsDisplayInversion = new Attribute("displayInversionEnabled", AttributeIdentifier.A065);

    /**
     * Accessibility enabled attribute
     */
    private static Attribute settingsAccessibilityEnabled = new Attribute("accessibilityEnabled", AttributeIdentifier.A066);

    /**
     * Accessibility speak password attribute
     */
    private static Attribute settingsAccessibilitySpeakPswd = new Attribute("speakPswd", AttributeIdentifier.A067);

    /**
     * Geolocation Origin Allowed attribute
     */
    private static Attribute settingsGeolocationOriginAllowed = new Attribute("geolocationOriginEnabled", AttributeIdentifier.A068);

    /**
     * Android id attribute
     */
    private static Attribute settingsAndroidId = new Attribute("androidId", AttributeIdentifier.A069);

    /**
     * Data roaming on/off attribute
     */
    private static Attribute settingsDataRoaming = new Attribute("dataRoaming", AttributeIdentifier.A070);

    /**
     * Default Input Method attribute
     */
    private static Attribute settingsDefaultInputMethod = new Attribute("defaultInputMethod", AttributeIdentifier.A071);

    /**
     * Device Provisioned attribute
     */
    private static Attribute settingsDeviceProvisioned = new Attribute("deviceProvisioned", AttributeIdentifier.A072);

    /**
     * Enabled Accessibility Services attribute
     */
    private static Attribute settingsAccessibilityServices = new Attribute("accessibilityServices", AttributeIdentifier.A073);

    /**
     * Enabled Input Methods attribute
     */
    private static Attribute settingsEnabledInputMethods = new Attribute("enabledInputMethods", AttributeIdentifier.A074);

    /**
     * Input Method Selector Visibility attribute
     */
    private static Attribute settingsInputMethodSelectorVisibility = new Attribute("inputMethodSelectorVisibility", AttributeIdentifier.A075);

    /**
     * Install Non Market App attribute
     */
    private static Attribute settingsInstallNonMarketApp = new Attribute("installNonMarketApps", AttributeIdentifier.A076);

    /**
     * Location mode attribute
     */
    private static Attribute settingsLocationMode = new Attribute("locationMode", AttributeIdentifier.A077);

    /**
     * Skip First Use Hints attribute
     */
    private static Attribute settingsSkipFirstUseHints = new Attribute("skipFirstUseHints", AttributeIdentifier.A078);

    /**
     * Settings version attribute
     */
    private static Attribute settingsVersion = new Attribute("settingsVersion", AttributeIdentifier.A079);

    /**
     * Text to speech default pitch percentage attribute
     */
    private static Attribute settingsTTSDefaultPitch = new Attribute("ttsDefaultPitch", AttributeIdentifier.A080);

    /**
     * Text to speech default rate percentage attribute
     */
    private static Attribute settingsTTSDefaultRate = new Attribute("ttsDefaultRate", AttributeIdentifier.A081);

    /**
     * Text to speech default synthesizer engine attribute
     */
    private static Attribute settingsTTSDefaultSynth = new Attribute("ttsDefaultSynth", AttributeIdentifier.A082);

    /**
     * Text to speech default enabled plugins attribute
     */
    private static Attribute settingsTTSEnabledPlugins = new Attribute("ttsEnabledPlugin", AttributeIdentifier.A083);

    /**
     * ADB enabled attribute
     */
    private static Attribute settingsAdbEnabled = new Attribute("adbEnabled", AttributeIdentifier.A084);

    /**
     * Airplane radio mode enabled attribute
     */
    private static Attribute settingsAirplaneMode = new Attribute("airplaneModeRadios", AttributeIdentifier.A085);

    /**
     * Always Finish Activities attribute
     */
    private static Attribute settingsAlwaysFinishActivities = new Attribute("alwaysFinishActivities", AttributeIdentifier.A086);

    /**
     * Animator duration scale attribute
     */
    private static Attribute settingsAnimatorDurationScale = new Attribute("animatorDurationScale", AttributeIdentifier.A087);

    /**
     * Auto time attribute
     */
    private static Attribute settingsAutoTime = new Attribute("autoTime", AttributeIdentifier.A088);

    /**
     * Auto time zone attribute
     */
    private static Attribute settingsAutoTimeZone = new Attribute("autoTimeZone", AttributeIdentifier.A089);

    /**
     * Developer settings enabled attribute
     */
    private static Attribute settingsDeveloperMode = new Attribute("developerSettings", AttributeIdentifier.A090);

    /**
     * HTTP proxy attribute
     */
    private static Attribute settingsHttpProxy = new Attribute("httpProxy", AttributeIdentifier.A091);

    /**
     * Network preference attribute
     */
    private static Attribute settingsNetworkPreference = new Attribute("networkPreference", AttributeIdentifier.A092);

    /**
     * Screen on while plugged in attribute
     */
    private static Attribute settingsStayOnWhilePluggedIn = new Attribute("stayOnWhilePlugging", AttributeIdentifier.A093);

    /**
     * Transition animation scale attribute
     */
    private static Attribute settingsTransitionAnimationScale = new Attribute("transitionAnimationScale", AttributeIdentifier.A094);

    /**
     * USB mass storage attribute
     */
    private static Attribute settingsUsbMassStorage = new Attribute("usbMassStorage", AttributeIdentifier.A095);

    /**
     * Google mail enabled attribute
     */
    private static Attribute settingsGoogleMail = new Attribute("googleMail", AttributeIdentifier.A096);

    /**
     * Debugger attached attribute
     */
    private static Attribute settingsDebuggerAttached = new Attribute("debuggerAttached", AttributeIdentifier.A097);

    /**
     * Wifi notification attribute
     */
    private static Attribute settingsWifiNotification = new Attribute("wifiNotification", AttributeIdentifier.A098);

    /**
     * System boot count attribute
     */
    private static Attribute settingsBootCount = new Attribute("bootCount", AttributeIdentifier.A601);


    /**
     * Bucket constructor
     *
     * @param applicationContext Application context
     */
    public SettingsDetails(Context applicationContext) {
        // Passes the context and the bucket label "settings" to the base class. Nothing else is
        // set up here, because every attribute is a static field created when the class loads.
        super(applicationContext, "settings");
    }


    /**
     * Walks the identifier list and copies isCollected onto the attribute matching each
     * identifier. Identifiers with no case here pass through the switch untouched, so a list that
     * also holds other buckets' identifiers is accepted. An empty list changes nothing, a
     * duplicate sets the same flag twice, and a null element throws NullPointerException at the
     * switch. For example, a list of A084 and A090 with isCollected false clears the flag on the
     * adbEnabled and developerSettings attributes only. The flag stays set on the static attribute
     * until a later call changes it.
     */
    @Override
    public void configureBucket(List<AttributeIdentifier> bucketList, boolean isCollected) {
        for (AttributeIdentifier attr : bucketList) {
            // When adding an attribute, add a case here, a matching case in setDisabledAttribute
            // and an add call in collectAttributeValues; otherwise its identifier is silently
            // ignored by whichever part lacks it.
            switch (attr) {
                case A065:
                    settingsDisplayInversion.isCollected = isCollected;
                    break;
                case A066:
                    settingsAccessibilityEnabled.isCollected = isCollected;
                    break;
                case A067:
                    settingsAccessibilitySpeakPswd.isCollected = isCollected;
                    break;
                case A068:
                    settingsGeolocationOriginAllowed.isCollected = isCollected;
                    break;
                case A069:
                    settingsAndroidId.isCollected = isCollected;
                    break;
                case A070:
                    settingsDataRoaming.isCollected = isCollected;
                    break;
                case A071:
                    settingsDefaultInputMethod.isCollected = isCollected;
                    break;
                case A072:
                    settingsDeviceProvisioned.isCollected = isCollected;
                    break;
                case A073:
                    settingsAccessibilityServices.isCollected = isCollected;
                    break;
                case A074:
                    settingsEnabledInputMethods.isCollected = isCollected;
                    break;
                case A075:
                    settingsInputMethodSelectorVisibility.isCollected = isCollected;
                    break;
                case A076:
                    settingsInstallNonMarketApp.isCollected = isCollected;
                    break;
                case A077:
                    settingsLocationMode.isCollected = isCollected;
                    break;
                case A078:
                    settingsSkipFirstUseHints.isCollected = isCollected;
                    break;
                case A079:
                    settingsVersion.isCollected = isCollected;
                    break;
                case A080:
                    settingsTTSDefaultPitch.isCollected = isCollected;
                    break;
                case A081:
                    settingsTTSDefaultRate.isCollected = isCollected;
                    break;
                case A082:
                    settingsTTSDefaultSynth.isCollected = isCollected;
                    break;
                case A083:
                    settingsTTSEnabledPlugins.isCollected = isCollected;
                    break;
                case A084:
                    settingsAdbEnabled.isCollected = isCollected;
                    break;
                case A085:
                    settingsAirplaneMode.isCollected = isCollected;
                    break;
                case A086:
                    settingsAlwaysFinishActivities.isCollected = isCollected;
                    break;
                case A087:
                    settingsAnimatorDurationScale.isCollected = isCollected;
                    break;
                case A088:
                    settingsAutoTime.isCollected = isCollected;
                    break;
                case A089:
                    settingsAutoTimeZone.isCollected = isCollected;
                    break;
                case A090:
                    settingsDeveloperMode.isCollected = isCollected;
                    break;
                case A091:
                    settingsHttpProxy.isCollected = isCollected;
                    break;
                case A092:
                    settingsNetworkPreference.isCollected = isCollected;
                    break;
                case A093:
                    settingsStayOnWhilePluggedIn.isCollected = isCollected;
                    break;
                case A094:
                    settingsTransitionAnimationScale.isCollected = isCollected;
                    break;
                case A095:
                    settingsUsbMassStorage.isCollected = isCollected;
                    break;
                case A096:
                    settingsGoogleMail.isCollected = isCollected;
                    break;
                case A097:
                    settingsDebuggerAttached.isCollected = isCollected;
                    break;
                case A098:
                    settingsWifiNotification.isCollected = isCollected;
                    break;
                // A601 lies outside the A065 to A098 run used by the other cases, yet it maps to
                // the boot count attribute here and in setDisabledAttribute.
                case A601:
                    settingsBootCount.isCollected = isCollected;
                    break;
            }
        }
    }

    /**
     * Uses the same identifier-to-attribute mapping as configureBucket but writes isDisabled
     * instead of isCollected. The two flags are set independently, so one attribute can be both
     * collected and disabled. Identifiers without a case are ignored, and an empty list leaves
     * every flag as it was.
     */
    @Override
    public void setDisabledAttribute(List<AttributeIdentifier> bucketList, boolean isDisabled) {
        for (AttributeIdentifier attr : bucketList) {
            switch (attr) {
                case A065:
                    settingsDisplayInversion.isDisabled = isDisabled;
                    break;
                case A066:
                    settingsAccessibilityEnabled.isDisabled = isDisabled;
                    break;
                case A067:
                    settingsAccessibilitySpeakPswd.isDisabled = isDisabled;
                    break;
                case A068:
                    settingsGeolocationOriginAllowed.isDisabled = isDisabled;
                    break;
                case A069:
                    settingsAndroidId.isDisabled = isDisabled;
                    break;
                case A070:
                    settingsDataRoaming.isDisabled = isDisabled;
                    break;
                case A071:
                    settingsDefaultInputMethod.isDisabled = isDisabled;
                    break;
                case A072:
                    settingsDeviceProvisioned.isDisabled = isDisabled;
                    break;
                case A073:
                    settingsAccessibilityServices.isDisabled = isDisabled;
                    break;
                case A074:
                    settingsEnabledInputMethods.isDisabled = isDisabled;
                    break;
                case A075:
                    settingsInputMethodSelectorVisibility.isDisabled = isDisabled;
                    break;
                case A076:
                    settingsInstallNonMarketApp.isDisabled = isDisabled;
                    break;
                case A077:
                    settingsLocationMode.isDisabled = isDisabled;
                    break;
                case A078:
                    settingsSkipFirstUseHints.isDisabled = isDisabled;
                    break;
                case A079:
                    settingsVersion.isDisabled = isDisabled;
                    break;
                case A080:
                    settingsTTSDefaultPitch.isDisabled = isDisabled;
                    break;
                case A081:
                    settingsTTSDefaultRate.isDisabled = isDisabled;
                    break;
                case A082:
                    settingsTTSDefaultSynth.isDisabled = isDisabled;
                    break;
                case A083:
                    settingsTTSEnabledPlugins.isDisabled = isDisabled;
                    break;
                case A084:
                    settingsAdbEnabled.isDisabled = isDisabled;
                    break;
                case A085:
                    settingsAirplaneMode.isDisabled = isDisabled;
                    break;
                case A086:
                    settingsAlwaysFinishActivities.isDisabled = isDisabled;
                    break;
                case A087:
                    settingsAnimatorDurationScale.isDisabled = isDisabled;
                    break;
                case A088:
                    settingsAutoTime.isDisabled = isDisabled;
                    break;
                case A089:
                    settingsAutoTimeZone.isDisabled = isDisabled;
                    break;
                case A090:
                    settingsDeveloperMode.isDisabled = isDisabled;
                    break;
                case A091:
                    settingsHttpProxy.isDisabled = isDisabled;
                    break;
                case A092:
                    settingsNetworkPreference.isDisabled = isDisabled;
                    break;
                case A093:
                    settingsStayOnWhilePluggedIn.isDisabled = isDisabled;
                    break;
                case A094:
                    settingsTransitionAnimationScale.isDisabled = isDisabled;
                    break;
                case A095:
                    settingsUsbMassStorage.isDisabled = isDisabled;
                    break;
                case A096:
                    settingsGoogleMail.isDisabled = isDisabled;
                    break;
                case A097:
                    settingsDebuggerAttached.isDisabled = isDisabled;
                    break;
                case A098:
                    settingsWifiNotification.isDisabled = isDisabled;
                    break;
                case A601:
                    settingsBootCount.isDisabled = isDisabled;
                    break;
            }
        }
    }

    /**
     * Reads every setting in a fixed order and appends each attribute to bucketAttributeList,
     * including those whose value couldn't be read, which carry a status flag instead of being
     * dropped. Settings.Secure.getString and Settings.Global.getString return null for a missing
     * key, so those reads leave attrValue null without throwing. The getInt calls throw instead.
     * Two inner try blocks contain failures in the install check and the text-to-speech reads, and
     * anything else falls to the outer catch. Neither isCollected nor isDisabled is checked
     * anywhere in this method.
     */
    @Override
    public void collectAttributeValues() {
        try {
            // Called before the first lookup so the timed span covers every read below.
            startTime();

            // API 21 (Lollipop) is the cutoff for both the display inversion and the
            // skip-first-use-hints keys. On older releases neither key is queried and both
            // attributes are flagged not supported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settingsDisplayInversion.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), "accessibility_display_inversion_enabled");
                settingsSkipFirstUseHints.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), "skip_first_use_hints");
            } else {
                settingsDisplayInversion.isAttributeNotSupported = true;
                settingsSkipFirstUseHints.isAttributeNotSupported = true;
            }

            // Both attributes are added after the branch, so they appear in the list on every API
            // level, carrying either a value or the not-supported flag.
            bucketAttributeList.add(settingsDisplayInversion);
            bucketAttributeList.add(settingsSkipFirstUseHints);

            // A device that lacks this key yields null from getString rather than an exception, so
            // the attribute is still added, with no value.
            settingsAccessibilityEnabled.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), "accessibility_enabled");
            bucketAttributeList.add(settingsAccessibilityEnabled);

            // speak_password is queried only below API 26 (Android O). From 26 onward the
            // attribute is flagged not supported and no lookup is made.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                settingsAccessibilitySpeakPswd.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), "speak_password");
            } else {
                settingsAccessibilitySpeakPswd.isAttributeNotSupported = true;
            }
            bucketAttributeList.add(settingsAccessibilitySpeakPswd);

            settingsGeolocationOriginAllowed.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), "allowed_geolocation_origins");
            bucketAttributeList.add(settingsGeolocationOriginAllowed);

            // The value is stored exactly as the resolver returns it; this class applies no
            // formatting or transformation to it.
            settingsAndroidId.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), "android_id");
            bucketAttributeList.add(settingsAndroidId);

            // From here some keys are read from Settings.Global rather than Settings.Secure. Each
            // key is looked up only in the table named on its own line, so moving a key to the
            // other class changes what comes back.
            settingsDataRoaming.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "data_roaming");
            bucketAttributeList.add(settingsDataRoaming);

            settingsDefaultInputMethod.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), "default_input_method");
            bucketAttributeList.add(settingsDefaultInputMethod);

            // device_provisioned is read as a raw string from the global table, so a missing key
            // leaves attrValue null.
            settingsDeviceProvisioned.attrValue = Settings.Global.getString(applicationContext.getContentResolver(),
                    "device_provisioned");
            bucketAttributeList.add(settingsDeviceProvisioned);

            settingsAccessibilityServices.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), "enabled_accessibility_services");
            bucketAttributeList.add(settingsAccessibilityServices);

            settingsEnabledInputMethods.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), "enabled_input_methods");
            bucketAttributeList.add(settingsEnabledInputMethods);

            settingsInputMethodSelectorVisibility.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), "input_method_selector_visibility");
            bucketAttributeList.add(settingsInputMethodSelectorVisibility);

            // location_mode is only read up to API 27
            if (Build.VERSION.SDK_INT <= 27) {
                // getInt without a default throws SettingNotFoundException when location_mode is
                // absent or isn't an integer. That exception isn't caught locally: it reaches the
                // outer catch, and no attribute after this point is added in that run. The string
                // concatenation turns the int into text, so 3 becomes "3".
                settingsLocationMode.attrValue = "" + Settings.Secure.getInt(applicationContext.getContentResolver(), "location_mode");
            }else {
                settingsLocationMode.isAttributeNotSupported = true;
            }

            // Added after the branch whichever way it went, so the attribute is present on every
            // API level that reaches this line.
            bucketAttributeList.add(settingsLocationMode);

            // Every read from here through the boot count uses Global.getString, so none of these
            // lines throws for a missing key. Each attribute is added with whatever value came
            // back, possibly null.
            settingsAdbEnabled.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "adb_enabled");
            bucketAttributeList.add(settingsAdbEnabled);

            settingsAirplaneMode.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "airplane_mode_radios");
            bucketAttributeList.add(settingsAirplaneMode);

            settingsAlwaysFinishActivities.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "always_finish_activities");
            bucketAttributeList.add(settingsAlwaysFinishActivities);

            settingsAnimatorDurationScale.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "animator_duration_scale");
            bucketAttributeList.add(settingsAnimatorDurationScale);

            settingsAutoTime.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "auto_time");
            bucketAttributeList.add(settingsAutoTime);

            settingsAutoTimeZone.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "auto_time_zone");
            bucketAttributeList.add(settingsAutoTimeZone);

            settingsDeveloperMode.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "development_settings_enabled");
            bucketAttributeList.add(settingsDeveloperMode);

            settingsHttpProxy.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "http_proxy");
            bucketAttributeList.add(settingsHttpProxy);

            settingsNetworkPreference.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "network_preference");
            bucketAttributeList.add(settingsNetworkPreference);

            settingsStayOnWhilePluggedIn.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "stay_on_while_plugged_in");
            bucketAttributeList.add(settingsStayOnWhilePluggedIn);

            settingsTransitionAnimationScale.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "transition_animation_scale");
            bucketAttributeList.add(settingsTransitionAnimationScale);

            settingsUsbMassStorage.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "usb_mass_storage_enabled");
            bucketAttributeList.add(settingsUsbMassStorage);

            settingsGoogleMail.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "use_google_mail");
            bucketAttributeList.add(settingsGoogleMail);

            // This attribute is filled from the global wait_for_debugger key, not from a check of
            // a live debugger connection.
            settingsDebuggerAttached.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "wait_for_debugger");
            bucketAttributeList.add(settingsDebuggerAttached);

            settingsWifiNotification.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "wifi_networks_available_notification_on");
            bucketAttributeList.add(settingsWifiNotification);

            // boot_count is read as text, so a stored count of 42 arrives as "42" and a missing
            // key leaves null.
            settingsBootCount.attrValue = Settings.Global.getString(applicationContext.getContentResolver(), "boot_count");
            bucketAttributeList.add(settingsBootCount);

            // Has its own try block so that a failure in the install check only marks this one
            // attribute unavailable. Collection then carries on with the text-to-speech values.
            try {
                // canRequestPackageInstalls exists from API 26, so on older releases the attribute
                // is flagged not supported instead of being queried.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The query runs only when the app holds REQUEST_INSTALL_PACKAGES. Without
                    // that permission the attribute is flagged not available rather than not
                    // supported, which keeps a missing permission distinct from an old API level.
                    if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.REQUEST_INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED) {
                        // Stores the boolean as the text "true" or "false". The value reflects
                        // whether this app may request package installs, not a device-wide
                        // setting.
                        settingsInstallNonMarketApp.attrValue = String.valueOf(applicationContext.getPackageManager().canRequestPackageInstalls());
                    } else {
                        settingsInstallNonMarketApp.isAttributeNotAvailable = true;
                    }
                } else {
                    settingsInstallNonMarketApp.isAttributeNotSupported = true;
                }
            } catch (Exception e) {
                // Any exception from the permission check or the package manager lands here. The
                // attribute is flagged not available and the exception is logged, and the add
                // below still runs.
                settingsInstallNonMarketApp.isAttributeNotAvailable = true;
                Logger.e("Failed to retrieve application list", e);
            }

            // Placed outside the inner try, so the attribute is appended once whichever branch or
            // catch ran.
            bucketAttributeList.add(settingsInstallNonMarketApp);

            // The four text-to-speech attributes share one try block. Pitch is read first and is
            // the only getInt, so if TTS_DEFAULT_PITCH is missing the throw happens before any of
            // the four is added. The catch then adds all four with the not-available flag, each
            // exactly once.
            try {
                // getInt throws SettingNotFoundException if the pitch key is absent. Otherwise
                // Integer.toString turns a stored 100 into "100".
                settingsTTSDefaultPitch.attrValue = Integer.toString(
                        Settings.Secure.getInt(applicationContext.getContentResolver(), Settings.Secure.TTS_DEFAULT_PITCH));
                bucketAttributeList.add(settingsTTSDefaultPitch);

                // Rate, synthesizer and plugins are read with getString, so a missing key for any
                // of them gives null rather than a throw.
                settingsTTSDefaultRate.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.TTS_DEFAULT_RATE);
                bucketAttributeList.add(settingsTTSDefaultRate);

                settingsTTSDefaultSynth.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH);
                bucketAttributeList.add(settingsTTSDefaultSynth);

                settingsTTSEnabledPlugins.attrValue = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.TTS_ENABLED_PLUGINS);
                bucketAttributeList.add(settingsTTSEnabledPlugins);

            } catch (Exception e) {
                // Only SettingNotFoundException is logged here. Any other exception still marks
                // the four attributes not available but leaves no log entry.
                if (e instanceof Settings.SettingNotFoundException) {
                    Logger.e("Settings details (bluetooth) not found. Error:" + e.getMessage());
                }
                // Each of the four attributes gets the not-available flag and is then added, so
                // the text-to-speech entries still appear in the list when the read fails.
                settingsTTSDefaultPitch.isAttributeNotAvailable = true;
                bucketAttributeList.add(settingsTTSDefaultPitch);

                settingsTTSDefaultRate.isAttributeNotAvailable = true;
                bucketAttributeList.add(settingsTTSDefaultRate);

                settingsTTSDefaultSynth.isAttributeNotAvailable = true;
                bucketAttributeList.add(settingsTTSDefaultSynth);

                settingsTTSEnabledPlugins.isAttributeNotAvailable = true;
                bucketAttributeList.add(settingsTTSEnabledPlugins);
            }

            // Reached only when every step above either completed or was handled by an inner
            // catch.
            stopTime();
        } catch (Exception e) {
            // stopTime is repeated here so the timed span is closed even when collection stops
            // early, for example after a missing location_mode. Attributes already added are not
            // removed by this catch.
            stopTime();
            Logger.e("Failed to collect settings details.", e);
        }
    }
}
