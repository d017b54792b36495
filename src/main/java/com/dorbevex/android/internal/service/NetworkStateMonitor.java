/*
 * Tracks whether any network is usable and drives the request queue from it: when connectivity
 * comes back after being gone, pending actions are run, and when no active network remains, the
 * pending-actions alarm is cancelled. The queue is set only in init(hub); until then the callbacks
 * just update the flag.
 */
package com.dorbevex.android.internal.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.utils.Ln;

@RequiresApi
public class NetworkStateMonitor extends ConnectivityManager.NetworkCallback implements FaInternalComponent {
    private final Ln logger = new Ln(getClass());
    private Context mContext;
    private boolean networkAvailable;
    private RequestWorkerQueue mRequestWorkerQueue;

    public NetworkStateMonitor(Context context) {
        mContext = context;
        // Starts from the current state, so an onAvailable that arrives while already online does
        // not trigger a flush.
        networkAvailable = NetworkUtils.isActiveNetworkAvailable(context);
        NorleNorInternal.componentInit(this);
    }

    @Override
    public void init(@NonNull Hub hub) {
        mRequestWorkerQueue = hub.getRequestWorkerQueue();
    }

    @Override
    public void onAvailable(Network network) {
        // Runs pending actions only when the state goes from unavailable to available, not on
        // every network that appears.
        if (!networkAvailable && mRequestWorkerQueue != null) {
            mRequestWorkerQueue.executePendingActionsInBackground();
        }

        networkAvailable = true;
    }

    @Override
    public void onLost(Network network) {
        // Losing one network may leave another active, so the state is checked again before the
        // flag is cleared and the alarm is cancelled.
        if (!NetworkUtils.isActiveNetworkAvailable(mContext)) {
            networkAvailable = false;

            if (mRequestWorkerQueue != null) {
                mRequestWorkerQueue.cancelExecutePendingActionsAlarm();
            }
        }
    }
}
