package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.storage.Database;

/**
 * Base of the in-app activities: takes the SDK parts from the hub on creation and tells the
 * campaign queue that an in-app is on screen until the activity finishes.
 */
public abstract class FaBaseActivity extends Activity implements FaInternalComponent {

    /**
     * False when the SDK is not started; the subclasses then show nothing and log nothing.
     */
    protected boolean hubInitialized;
    protected Database database;
    protected LogManager logManager;
    /**
     * True when the campaign was loaded from the database by its id, false when it came parcelled.
     */
    protected boolean mIsCreatedFromDatabase;
    private CampaignWorkerQueue campaignWorkerQueue;

    @Override
    public void init(@NonNull Hub hub) {
        database = hub.getDatabase();
        logManager = hub.getLogManager();
        campaignWorkerQueue = hub.getCampaignWorkerQueue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hubInitialized = NorleNorInternal.componentInit(this);
        if (hubInitialized) {
            campaignWorkerQueue.isDisplayingCampaign.set(true);
        }
    }

    @Override
    protected void onDestroy() {
        // A recreation (rotation) keeps the campaign on screen; only a finished in-app frees the
        // queue for the next campaign.
        if (hubInitialized && isFinishing()) {
            campaignWorkerQueue.isDisplayingCampaign.set(false);
            campaignWorkerQueue.notifyCampaignsUpdated();
        }
        super.onDestroy();
    }
}
