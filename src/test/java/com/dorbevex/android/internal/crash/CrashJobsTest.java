/*
 * Checks what the SDK does with uncaught throwables, each run against a fresh local Backend:
 * whether a crash is logged, whether it is passed on to the handler installed before the SDK, and
 * how a heap dump is handled after an OutOfMemoryError. crash() raises a throwable on a
 * short-lived thread so that the default handler runs, and until() polls the backend for the
 * resulting "FALogNameCrash" logs. The heap dump tests create the .hprof file themselves with
 * writeDump and look up the uploaded chunks by the number that dateOf reads back from the file
 * name. tearDown restores the default handler, so a handler chained to one test's SDK cannot catch
 * crashes in later tests.
 */
package com.dorbevex.android.internal.crash;

import static com.dorbevex.android.internal.SdkTestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.SdkTestSupport;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.norlenor.NorleNor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.backend.Backend;

/** Crash reports, the SDK's own test crash and heap dump uploads, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CrashJobsTest {

    private Backend backend;
    /**
     * The default handler in place before the test; the SDK installs its own, as the first test
     * shows when it chains to a recorded handler.
     */
    private Thread.UncaughtExceptionHandler original;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        original = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        backend.stop();
    }

    /**
     * The only stack frame names the given class, so the SDK sees the crash as coming from that
     * class; the method, file and line are fixed and no test checks them.
     */
    private static RuntimeException thrownBy(String className, String message) {
        RuntimeException e = new RuntimeException(message);
        e.setStackTrace(new StackTraceElement[]{new StackTraceElement(className, "run", "Source.java", 1)});
        return e;
    }

    /** An uncaught throwable on a thread of its own, as the VM hands it to the default handler. */
    private static void crash(final Throwable throwable) throws InterruptedException {
        Thread thread = new Thread(() -> {
            // Callers pass only Errors or RuntimeExceptions; any other throwable would fail the
            // cast, and the ClassCastException would be the crash the handler sees.
            if (throwable instanceof Error) throw (Error) throwable;
            throw (RuntimeException) throwable;
        });
        thread.start();
        // The JVM runs the uncaught handler on the dying thread before that thread ends, so once
        // join returns the handler has finished.
        thread.join();
    }

    /**
     * Makes Robolectric report a connected active network of the given type; the heap dump tests
     * use TYPE_MOBILE and TYPE_WIFI to hold back or allow the upload.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** What the VM writes on Debug.dumpHprofData, which does nothing under Robolectric. */
    private static File writeDump(Context context, byte[] content) throws Exception {
        File directory = new File(context.getApplicationInfo().dataDir, "heapdump");
        directory.mkdirs();
        // The name follows the pattern "heapdump-<millis>.hprof", which dateOf depends on.
        File dump = new File(directory, "heapdump-" + System.currentTimeMillis() + ".hprof");
        try (FileOutputStream out = new FileOutputStream(dump)) {
            out.write(content);
        }
        return dump;
    }

    private static long dateOf(File dump) {
        // For "heapdump-123.hprof", splitting on "-" gives "123.hprof" and splitting on an escaped
        // dot gives "123", so the method returns 123.
        return Long.parseLong(dump.getName().split("-")[1].split("\\.")[0]);
    }

    @Test
    public void sdkCrashIsLoggedAndSentOthersGoOnToThePreviousHandler() throws Exception {
        final List<Throwable> previous = new ArrayList<>();
        // The recorder is installed before the SDK starts, so it is the handler the SDK chains to;
        // only crashes the SDK passes on reach it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        SdkTestSupport.start(backend);
        Robolectric.buildActivity(Activity.class).setup();

        RuntimeException sdk = thrownBy("com.dorbevex.android.internal.logger.LogManager", "sdk failure");
        RuntimeException app = thrownBy("com.example.bankingapp.MainActivity", "app failure");
        crash(sdk);
        crash(app);

        assertEquals(1, previous.size());
        // This is an identity check: the app's own exception object must be the one handed on.
        assertTrue(previous.get(0) == app);
        // The SDK crash is consumed, yet both crashes produce a crash log.
        assertTrue(until(() -> backend.logs("FALogNameCrash").size() == 2));
        List<String> diagnoses = new ArrayList<>();
        for (JSONObject log : backend.logs("FALogNameCrash")) {
            JSONObject crash = log.getJSONObject("details").getJSONObject("crash");
            assertEquals("java.lang.RuntimeException", crash.getJSONObject("error").getString("type"));
            // The part of the diagnosis before " - " is the throwable's message, for example "sdk
            // failure". containsAll is used because the order of the two logs is not fixed.
            diagnoses.add(crash.getString("diagnosis").split(" - ")[0]);
        }
        assertTrue(diagnoses.containsAll(java.util.Arrays.asList("sdk failure", "app failure")));
    }

    @Test
    public void heapDumpAfterOutOfMemoryIsUploadedInChunksWithTheirMd5() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        backend.setHeapDumpWanted(true);
        Hub hub = SdkTestSupport.start(backend);
        HeapDumpManager dumps = hub.getHeapDumpManager();
        NorleNor.setOptInHeapDump(true);
        hub.getRequestWorkerQueue().uploadHeapDumpIfNeededInBackground();
        // No dump file exists yet, so this first pass only records that a dump should be made.
        assertTrue(until(dumps::getShouldCreateHeapDump));

        crash(new OutOfMemoryError("heap"));
        byte[] content = "hprof bytes".getBytes("UTF-8");
        File dump = writeDump(hub.getContext(), content);
        long date = dateOf(dump);
        // a split cut short left its chunk folder behind
        assertTrue(new File(dump.getPath().replace(".hprof", "")).mkdir());

        hub.getRequestWorkerQueue().uploadHeapDumpIfNeededInBackground();
        // The 11 bytes of "hprof bytes" fit in one chunk, and the leftover folder does not stop
        // the split. The dump is gone once the upload has ended.
        assertTrue(until(() -> backend.chunks(date).size() == 1 && !dumps.hasHeapDump()));
        assertEquals(dump.getName() + ".1001", backend.chunks(date).keySet().iterator().next());
        // That single chunk holds the whole file, byte for byte.
        assertArrayEquals(content, backend.chunks(date).values().iterator().next());
    }

    @Test
    public void heapDumpWaitsForWifiAndIsDroppedWhenTheBackendNoLongerWantsIt() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        backend.setHeapDumpWanted(true);
        Hub hub = SdkTestSupport.start(backend);
        HeapDumpManager dumps = hub.getHeapDumpManager();
        dumps.setShouldCreateHeapDump(true);
        File dump = writeDump(hub.getContext(), new byte[]{1, 2, 3});

        // The 20-second get blocks until the background pass ends; if the pass hangs, it throws
        // TimeoutException.
        dumps.uploadHeapDumpIfNeeded().get(20, TimeUnit.SECONDS);
        assertNotNull(dumps.getChunks());
        // On mobile the 3-byte dump is already split into its one chunk but is not sent.
        assertEquals(1, dumps.getChunks().length);
        assertTrue(backend.chunks(dateOf(dump)).isEmpty());

        network(ConnectivityManager.TYPE_WIFI);
        backend.setHeapDumpWanted(false);
        // The pass now runs on WiFi, but the backend has stopped asking, so the dump and the flag
        // are dropped and no chunk arrives.
        dumps.uploadHeapDumpIfNeeded().get(20, TimeUnit.SECONDS);
        assertFalse(dumps.hasHeapDump());
        assertFalse(dumps.getShouldCreateHeapDump());
        assertTrue(backend.chunks(dateOf(dump)).isEmpty());
    }

    @Test
    public void theValidatorsTestCrashIsMarkedForTheNextStart() throws Exception {
        SdkTestSupport.start(backend);
        assertFalse(InstallationChecker.isCrashedByTest());

        crash(thrownBy("com.dorbevex.android.internal.utils.InstallationChecker$2", "com.norlenor.crash_test"));
        // The flag is checked right after join without polling, so the handler sets it before
        // crash() returns.
        assertTrue(InstallationChecker.isCrashedByTest());
        assertTrue(until(() -> backend.logs("FALogNameCrash").size() == 1));

        // the next start opens the validator once; its report reads the flag
        SdkTestSupport.start(backend);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FaSDKValidatorActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the activity through its lifecycle so that it shows the report dialog.
        Robolectric.buildActivity(FaSDKValidatorActivity.class, started).setup();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Crash detected"));
        // Reading the flag for the report also clears it.
        assertFalse(InstallationChecker.isCrashedByTest());
    }
}
