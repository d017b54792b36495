/*
 * Decides whether the app is in the foreground by counting activities between their start and stop
 * callbacks, after start() registers this object with the Application. A resume reports foreground
 * when the count is at least one, and a stop that brings the count to zero reports background; the
 * base class forwards only actual changes to the listener. It also keeps a weak reference to the
 * activity currently resumed.
 */
package com.dorbevex.android.internal.lifecycle.foreground;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.lang.ref.WeakReference;

@TargetApi(14)
public class DefaultForegroundStateMonitor extends ForegroundStateMonitor implements Application.ActivityLifecycleCallbacks {

    private static final Ln logger = new Ln(DefaultForegroundStateMonitor.class);

    private final Context context;
    /**
     * Number of started, not yet stopped activities; kept at zero or above by the guard in
     * onActivityStopped.
     */
    private int activityCount = 0;
    /**
     * The activity between its resume and its pause, where a banner campaign is shown.
     */
    private WeakReference<Activity> resumedActivity = new WeakReference<>(null);

    DefaultForegroundStateMonitor(Context context, ForegroundStateListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public void start() {
        Application app = (Application) context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(this);
        // on Cordova, the state is directly set to foreground once started.
        if (Configuration.getPlatform().equals(Configuration.Platform.CORDOVA)) {
            // Counts one activity up front; an activity already running when start() is called
            // then brings the count back to zero when it stops.
            activityCount++;
            setForegroundIfNeeded();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        logger.d("onActivityCreated(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityCount++;
        logger.d("onActivityStarted(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Held weakly so an activity that has gone away is not kept in memory by this monitor.
        resumedActivity = new WeakReference<>(activity);
        setForegroundIfNeeded();
        logger.d("onActivityResumed(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only if the paused activity is still the recorded one, so a late pause of an
        // older activity does not wipe out a newer resumed one.
        if (resumedActivity.get() == activity) {
            resumedActivity.clear();
        }
        logger.d("onActivityPaused(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Guards against stops of activities that started before registration, which would
        // otherwise drive the count negative.
        if (activityCount > 0) {
            activityCount--;
        }
        logger.d("onActivityStopped(" + activity + ") : " + activityCount);
        // Example: two activities started gives a count of 2; the first stop leaves 1 and the app
        // stays foreground, and the second stop reaches 0 and reports background.
        if (activityCount == 0) {
            foregroundStateChanged(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        logger.d("onActivityDestroyed(" + activity + ") : " + activityCount);
    }

    @Override
    public Activity getResumedActivity() {
        return resumedActivity.get();
    }

    private void setForegroundIfNeeded() {
        // Repeated resumes report true again, but the base class drops them since the state is
        // already foreground.
        if (activityCount >= 1) {
            foregroundStateChanged(true);
        }
    }
}
