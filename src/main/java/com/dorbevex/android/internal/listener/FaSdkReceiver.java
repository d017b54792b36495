/*
 * Receives the SDK's broadcasts and hands each action string to one of the managers taken from the
 * Hub in init. onReceive reads those manager fields only after NorleNorInternal.componentInit
 * reports true. It then tests the action in three separate chains: boot, session and send first;
 * connectivity, geofencing and notification content next; dismissal last. The static helpers build
 * explicit intents aimed at this receiver, and the geofencing PendingIntent is how registered
 * geofences deliver their transitions here.
 */
package com.dorbevex.android.internal.listener;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

public class FaSdkReceiver extends BroadcastReceiver implements FaInternalComponent {

    private final Ln logger = new Ln(getClass());
    private LogManager logManager;
    private PushManager pushManager;
    private GeofencingLocationRegister geofencingLocationRegister;
    private RequestWorkerQueue mRequestWorkerQueue;

    @Override
    public void init(@NonNull Hub hub) {
        logManager = hub.getLogManager();
        pushManager = hub.getPushManager();
        geofencingLocationRegister = hub.getGeofencingLocationRegister();
        mRequestWorkerQueue = hub.getRequestWorkerQueue();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Returning early keeps the manager fields from being dereferenced, since they stay null
        // until init runs.
        boolean isInitialized = NorleNorInternal.componentInit(this);

        if (!isInitialized) {
            Log.d(this.getClass().getName(), "NorleNor SDK not initialized...");
            return;
        }

        String action = intent.getAction();

        // registerGeofencesFromReboot clears the stored geofence ids before registering, so every
        // current area is added again. Queued requests are then flushed and unread notifications
        // shown.
        if (Intent.ACTION_REBOOT.equalsIgnoreCase(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            geofencingLocationRegister.registerGeofencesFromReboot();

            mRequestWorkerQueue.executePendingActionsInBackground();

            pushManager.displayUnReadNotifications();

        } else if ("com.dorbevex.android.session".equalsIgnoreCase(action)) {

            logManager.closeSession();

        } else if ("com.dorbevex.android.send".equalsIgnoreCase(action)) {

            mRequestWorkerQueue.executePendingActionsInBackground();
        }

        // This chain is independent of the one above, so an action is tested again here; the
        // action strings are distinct, so at most one branch runs.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {

            // Only below API 24 is connectivity handled here, because from N on, manifest-declared
            // receivers no longer get this broadcast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                onConnectivityChanged(context);
            }

        } else if ("com.dorbevex.android.geofencing".equalsIgnoreCase(action)) {

            processGeofencing(intent);

        } else if ("com.dorbevex.android.notification.content".equalsIgnoreCase(action)) {

            pushManager.processNotificationContentAction(intent);

        } else if ("com.dorbevex.android.notification.locale".equalsIgnoreCase(action)) {

            pushManager.processLocalNotification(intent);

        }


        // Dismissal is checked on its own, after both chains.
        if ("com.dorbevex.android.notification.dismiss".equalsIgnoreCase(action)) {
            pushManager.markAsDismissed(intent);
        }

    }

    /**
     * The intent is explicit, so only this receiver gets it and the action string alone picks the
     * branch in onReceive.
     */
    public static Intent getBroadCastIntent(Context context, String action) {
        Intent intent = new Intent(context, FaSdkReceiver.class);
        intent.setAction(action);
        return intent;
    }

    /**
     * Missing events, errored events and transitions other than enter or exit are dropped. Each
     * triggering geofence's request id is logged, so an exit event with two geofences makes two
     * logUserExitedArea calls.
     */
    private void processGeofencing(Intent intent) {

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        if (event != null && !event.hasError()) {

            final int transition = event.getGeofenceTransition();

            if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
                return;
            }

            final List<Geofence> geofences = event.getTriggeringGeofences();

            for (Geofence geofence : geofences) {
                if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    logManager.logUserExitedArea(geofence.getRequestId());
                } else {
                    logManager.logUserEnteredArea(geofence.getRequestId());
                }
            }
        }
    }

    /**
     * With no network type, or "none", the pending-actions alarm is cancelled; any other type
     * sends the queued actions at once.
     */
    private void onConnectivityChanged(Context context) {

        String connectivity = NetworkUtils.getNetworkType(context);

        logger.d("Connectivity changed");

        if (connectivity == null || connectivity.equalsIgnoreCase("none")) {
            mRequestWorkerQueue.cancelExecutePendingActionsAlarm();
        } else {
            mRequestWorkerQueue.executePendingActionsInBackground();
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls return the same PendingIntent
     * and update it, rather than creating a new one.
     */
    public static PendingIntent getGeofencingPendingIntent(Context context) {
        Intent intent = getBroadCastIntent(context, "com.dorbevex.android.geofencing");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


}
