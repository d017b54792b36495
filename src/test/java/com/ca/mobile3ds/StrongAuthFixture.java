package com.ca.mobile3ds;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;

import com.ca.mobile3ds.aotp.OTPLib;
import com.ca.mobile3ds.beans.AccountActivationDetails;
import com.ca.mobile3ds.beans.DeviceParams;
import com.ca.mobile3ds.util.ServerConnection;
import com.ca.mobile3ds.util.TransAuthMethod;
import com.ca.mpn_android_lib.fingerprint.FingerPrintAuthHandler;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;

import standin.auth.AndroidKeyStoreProvider;
import standin.auth.AuthServer;

/**
 * Test fixture: an Activity as the host app, the SDK's static state cleared (it outlives a test in
 * the same sandbox), and the authentication server stand-in on a free localhost port.
 */
public final class StrongAuthFixture {

    public static final String PIN = "1357";

    public final AuthServer server;
    public final Activity activity;
    public final AuthenticationHandler handler;

    public StrongAuthFixture(boolean tls) throws Exception {
        clearStatics(OTPLib.class, "lib", "store");
        clearStatics(TransAuthMethod.class, "instance");
        clearStatics(DeviceParams.class, "deviceParams", "context");
        clearStatics(ServerConnection.class, "sslConfigObject");
        clearStatics(AuthenticationHandler.class, "tmKeyPairs", "activationResponseCache", "autoEnrollmentCache", "accountActivationResponse", "actCode");
        FingerPrintAuthHandler.nStrikesCounter = 0;
        AndroidKeyStoreProvider.install();
        server = tls ? AuthServer.startTls(0) : AuthServer.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthenticationHandler.initSALib(activity, "fcm-token-1", "Test phone");
        handler = new AuthenticationHandler(activity);
    }

    /** Fingerprint hardware with one enrolled finger, a secure lock screen and the permission. */
    public void enableFingerprint() {
        ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        ShadowKeyguardManager keyguard = Shadow.extract(activity.getSystemService(KeyguardManager.class));
        keyguard.setIsKeyguardSecure(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    /**
     * Registers an activation at the server and runs the app's activation with the PIN (through
     * setPin when the master is created too). Returns the final status.
     */
    public String activate(String accountId, String accountType, String displayName, boolean deviceCredential) {
        server.registerActivation("ref-" + accountId, "code-" + accountId, accountId, accountType, deviceCredential);
        AccountActivationDetails details = handler.verifyActivation("ref-" + accountId, "code-" + accountId, server.url(), displayName, handler.isPinSetUp() ? PIN : null);
        return details.isPinRequired() ? handler.setPin(details.getAccountId(), PIN).getStatus() : details.getStatus();
    }

    public void stop() {
        server.stop();
    }

    private static void clearStatics(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
