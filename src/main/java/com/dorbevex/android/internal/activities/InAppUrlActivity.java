/*
 * Shows an in-app URL campaign full screen in an InAppLayout. The campaign is found either by its
 * identifier in the database or as a parcelled object carried by the intent or the saved state.
 * The static builders put the identifier (or, for tests, the whole object) into an intent aimed at
 * the campaign's display handler, and onCreate reads the keys back in that order.
 * onSaveInstanceState writes back whichever form was used, and the flag it sets decides in
 * onDestroy whether a dismissal is logged.
 */
package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.VisibleForTesting;

import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppUrlCampaign;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.utils.DisplaySettingsUtils;
import com.dorbevex.android.view.InAppLayout;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

/**
 * Used to display InAppUrl campaigns.
 */
public class InAppUrlActivity extends FaBaseActivity implements CurrentCampaignAdapter {

    /**
     * Layout displaying the campaign.
     */
    private InAppLayout screenView;

    /**
     * InAppUrl campaign.
     */
    private InAppUrlCampaign mInAppUrlCampaign;

    /**
     * Campaign ID.
     */
    private String mCampaignId = null;

    /**
     * Flag which says if the activity state has been saved before its destruction.
     */
    private boolean mDestroyedWithSaveInstanceState;

    /**
     * Helpers method to get the intent to launch the InAppUrlActivity for a given campaign.
     *
     * @param context  Activity context
     * @param campaign InAppUrl campaign
     * @return Intent to launch the activity with campaign parameters
     */
    public static Intent getIntent(Context context, InAppUrlCampaign campaign) {
        // The target component comes from the campaign, so the launched activity need not be this
        // class; only the identifier is added, so the receiver reloads the campaign from the
        // database.
        Intent intent = new Intent(campaign.getIntentTargetHandlerForDisplay(context));
        fillIntentExtras(intent, campaign);
        return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
    }

    /**
     * Fill required intent with parameters retrieved from the campaign object.
     *
     * @param intent   Intent to fill
     * @param campaign InAppUrl campaign object
     */
    public static void fillIntentExtras(Intent intent, InAppUrlCampaign campaign) {
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaign.getIdentifier());
    }

    /**
     * For test purpose only
     */
    @VisibleForTesting
    public static Intent getParcelableIntent(Context context, InAppUrlCampaign campaign) {
        // Carries the whole campaign instead of its identifier, so onCreate takes the parcel
        // branch and mIsCreatedFromDatabase becomes false.
        Intent intent = new Intent(campaign.getIntentTargetHandlerForDisplay(context));
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_OBJECT", campaign);
        return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which runs later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without an initialized hub no field is set and screenView stays null, which is why the
        // back, save and restore handlers check it.
        if (hubInitialized) {
            // Saved state takes priority over the launching intent, so a recreated activity finds
            // the same campaign again.
            if (savedInstanceState != null) {
                mCampaignId = savedInstanceState.getString("com.dorbevex.internal.CAMPAIGN_ID");
            } else {
                mCampaignId = getIntent().getStringExtra("com.dorbevex.internal.CAMPAIGN_ID");
            }
            if (mCampaignId != null) {
                mIsCreatedFromDatabase = true;
                mInAppUrlCampaign = (InAppUrlCampaign) database.getCampaign(mCampaignId);
            } else {
                mIsCreatedFromDatabase = false;
                if (savedInstanceState != null) {
                    mInAppUrlCampaign = savedInstanceState.getParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT");
                } else {
                    mInAppUrlCampaign = getIntent().getParcelableExtra("com.dorbevex.internal.CAMPAIGN_OBJECT");
                }
            }
            if (mInAppUrlCampaign != null) {
                // Re-read from the campaign so the parcel path also has an identifier for logging
                // and for getCampaignIdentifier.
                mCampaignId = mInAppUrlCampaign.getIdentifier();
                screenView = new InAppLayout(this, true, mInAppUrlCampaign.getDisplayOption(), this);
                setContentView(screenView);
                // Only on first creation: the display is logged once and the URL is loaded, while
                // after recreation the layout state comes back through onRestoreInstanceState.
                if (savedInstanceState == null) {
                    logManager.logInAppDisplayed(mCampaignId);
                    screenView.loadUrl(mInAppUrlCampaign.getUrl());
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DisplaySettingsUtils.immersiveDisplaying(this, false);
        mDestroyedWithSaveInstanceState = false;
    }

    @Override
    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.IN_APP_URL;
    }

    @Override
    public String getCampaignIdentifier() {
        return mCampaignId;
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The layout first gets the chance to navigate back; only when it reports nothing to go
        // back to, or was never created, does the activity close.
        if (screenView == null || !screenView.goBackEventually()) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving in the same form the campaign came from makes the next onCreate take the same
        // branch.
        if (mIsCreatedFromDatabase) {
            outState.putString("com.dorbevex.internal.CAMPAIGN_ID", mCampaignId);
        } else {
            outState.putParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT", mInAppUrlCampaign);
        }
        if (screenView != null) {
            screenView.saveState(outState);
        }
        // Marks this destroy as a possible recreation so onDestroy skips the dismissal log;
        // onResume clears the mark when the activity comes back.
        mDestroyedWithSaveInstanceState = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (screenView != null) {
            screenView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        if (hubInitialized && mInAppUrlCampaign != null && !mDestroyedWithSaveInstanceState) {
            logManager.logInAppDismissed(mCampaignId);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from a request with code 100 clears the mark, so a later destroy logs the
        // dismissal again.
        if (requestCode == 100) {
            mDestroyedWithSaveInstanceState = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
