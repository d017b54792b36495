package com.dorbevex.android.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.norlenor.NorleNor;
import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.backend.Backend;

/**
 * Starts the SDK as the host app does, from the manifest's meta-data, against a backend stand-in
 * on this machine. The SDK's statics outlive a test in Robolectric's shared class loader, so each
 * start clears them first.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * The manifest's meta-data, as the package manager hands it to the SDK.
     */
    public static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        return info.metaData;
    }

    /**
     * Points the manifest's environment at the backend, then calls NorleNor.init.
     */
    public static Hub start(Backend backend) throws Exception {
        reset();
        Bundle metaData = metaData();
        metaData.putString("FAID", "test-api-key");
        metaData.putString("com.norlenor.environment.domain", "http://" + backend.getDomain() + "/");
        NorleNor.init(RuntimeEnvironment.getApplication());
        return hub();
    }

    public static Hub hub() {
        final Hub[] hub = new Hub[1];
        NorleNorInternal.componentInit(new FaInternalComponent() {
            @Override
            public void init(Hub h) {
                hub[0] = h;
            }
        });
        return hub[0];
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Runs the main looper and, each second, the pending requests (as the SDK's send alarm does)
     * until the condition holds or 20 s passed.
     */
    public static boolean until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        long nextFlush = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return true;
            }
            if (System.currentTimeMillis() >= nextFlush) {
                hub().getRequestWorkerQueue().executePendingActionsInBackground();
                nextFlush = System.currentTimeMillis() + 1000;
            }
            Thread.sleep(100);
        }
        return condition.holds();
    }

    static void reset() throws Exception {
        Configuration.INSTANCE.init = false;
        Field field = NorleNor.class.getDeclaredField("hub");
        field.setAccessible(true);
        field.set(null, null);
        NorleNorInternal.setHub(null);
    }
}
