/*
 * Acts as an uncaught-exception handler that records each crash as a JSON report through
 * LogManager and, for an OutOfMemoryError, asks HeapDumpManager to write a heap dump.
 * uncaughtException logs the throwable, builds the report through getCrashDetail and its helpers,
 * then scans the stack frames to decide whether to pass the crash on to the handler that was the
 * default when this object was built. When analytics opt-in is on, logging a crash also closes the
 * session and schedules the pending-actions alarm.
 */
package com.dorbevex.android.internal.crash;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.service.AlarmUtils;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;
    private final LogManager logManager;
    private final OptInAnalyticsState optInAnalyticsState;
    private final HeapDumpManager heapDumpManager;
    private final static Ln logger = new Ln(CrashHandler.class);

    public CrashHandler(@NonNull Context context, @NonNull LogManager logManager, @NonNull OptInAnalyticsState optInAnalyticsState, @NonNull HeapDumpManager heapDumpManager) {
        this.context = context;
        this.logManager = logManager;
        // Captured once here, so later changes to the default handler are not seen; it may be
        // null, which the forwarding step checks.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.optInAnalyticsState = optInAnalyticsState;
        this.heapDumpManager = heapDumpManager;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        logger.e("New crash detected", ex);
        // A message containing this marker string also turns on the validator at next start,
        // before the crash is logged.
        if (ex.getMessage() != null && ex.getMessage().contains("com.norlenor.crash_test")) {
            InstallationChecker.showValidatorAtStart(true);
        }
        logThrowable(ex);

        // Set when any frame's class name starts with either package prefix; the loop keeps
        // running after the first match.
        boolean involved = false;

        if (ex.getStackTrace() != null) {
            for (StackTraceElement st : ex.getStackTrace()) {
                if (st.getClassName() != null) {
                    if (st.getClassName().startsWith("com.dorbevex.android") || st.getClassName().startsWith("com.norlenor")) {
                        involved = true;
                    }
                }
            }
        }

        // The heap dump is attempted after the crash report is logged; a failure to write it is
        // logged and then reported through logThrowable as a crash of its own.
        if (ex instanceof OutOfMemoryError) {
            try {
                heapDumpManager.createHeapDump();
            } catch (UnsupportedOperationException | IOException | SecurityException e) {
                logger.e("Unable to create heap dump", e);
                logThrowable(e);
            }
        }

        // Only crashes with no frame from these packages are passed on to the previous handler;
        // for all others, handling ends here.
        if (!involved)
            if (previousHandler != null)
                previousHandler.uncaughtException(thread, ex);
    }

    private void logThrowable(Throwable ex) {
        try {
            JSONObject details = getCrashDetail(ex);
            logManager.logCrash(details);

            // With opt-in analytics, the session is closed and the alarm is set so that pending
            // actions get executed.
            if (optInAnalyticsState.getOptInAnalytics()) {
                logManager.closeSession();
                AlarmUtils.setExecutePendingActionsAlarm(context);
            }
        } catch (JSONException e) {
            // A JSON failure drops the whole report, and only this log line remains.
            logger.e("Cannot parse crash information", e);
        }
    }

    /**
     * Builds three nested objects: report (type, process name, timestamp), crash (diagnosis text
     * and exception class name) and system (device, OS, memory, process and boot time).
     */
    private JSONObject getCrashDetail(Throwable ex) throws JSONException {
        JSONObject result = new JSONObject();

        /* report */
        JSONObject report = new JSONObject();
        report.put("type", "standard");
        report.put("process_name", getProcessName());
        report.put("timestamp", getTimeStamp());
        result.put("report", report);

        /* crash */
        JSONObject crash = new JSONObject();
        crash.put("diagnosis", getDiagnosis(ex));
        JSONObject error = new JSONObject();
        error.put("type", ex.getClass().getName());
        crash.put("error", error);
        result.put("crash", crash);

        /* system */
        JSONObject system = new JSONObject();
        system.put("jailbroken", Configuration.isJailbroken());
        system.put("process_name", getProcessName());
        system.put("memory", getMemoryUsage());
        system.put("system_name", "Android");
        system.put("process_id", android.os.Process.myPid());
        system.put("machine", Build.DEVICE);
        system.put("os_version", Build.VERSION.RELEASE);
        system.put("model", Build.MODEL);
        // Before Lollipop only the single CPU_ABI field exists; from Lollipop on, the first entry
        // of SUPPORTED_ABIS, the preferred ABI, is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            system.put("cpu_arch", Build.CPU_ABI);
        else
            system.put("cpu_arch", Build.SUPPORTED_ABIS[0]);
        system.put("kernel_version", Build.DISPLAY);
        system.put("boot_time", getBootTime());
        result.put("system", system);

        return result;
    }

    @SuppressWarnings("deprecation")
    private String getProcessName() {
        int pid = android.os.Process.myPid();
        // Stays empty when the service is unavailable or when no running process has this pid.
        String processName = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    processName = info.processName;
                    break;
                }
            }
        }
        return processName;
    }

    private String getTimeStamp() {
        return DateUtils.convertDateTimeToString(new Date());
    }

    private String getDiagnosis(Throwable ex) {
        // Joins the message and the full stack trace with " - "; a null message appears as the
        // text "null".
        return ex.getMessage() + " - " + Log.getStackTraceString(ex);
    }

    private JSONObject getMemoryUsage() throws JSONException {
        Runtime runtime = Runtime.getRuntime();

        JSONObject object = new JSONObject();
        object.put("free", runtime.freeMemory());
        // The JSON keys differ from the Runtime names: usable holds the heap currently allocated,
        // and size holds the most the heap may grow to.
        object.put("usable", runtime.totalMemory());
        object.put("size", runtime.maxMemory());
        return object;
    }

    private String getBootTime() {
        // Wall-clock now minus milliseconds since boot: with elapsedRealtime at 3,600,000, the
        // result is one hour before the current time.
        Date bootTime = new Date(TimeUtils.getCurrentTimeMillis() - SystemClock.elapsedRealtime());
        return DateUtils.convertDateTimeToString(bootTime);
    }
}
