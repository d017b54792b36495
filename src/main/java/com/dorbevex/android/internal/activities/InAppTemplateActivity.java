package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;

import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.utils.DisplaySettingsUtils;
import com.dorbevex.android.view.InAppLayout;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

/**
 * Shows an in-app template campaign in an InAppLayout. The campaign arrives either as an
 * identifier, which is looked up in the database, or as a parcelled object. onSaveInstanceState
 * writes it back the same way it arrived.
 */
public class InAppTemplateActivity extends FaBaseActivity implements Animation.AnimationListener, CurrentCampaignAdapter {

    private InAppTemplateCampaign mInAppTemplateCampaign;
    private DisplayOption mDisplayOption = null;
    private InAppLayout mInAppLayout;
    private String mCampaignId = null;
    private boolean mIsPaused;
    private boolean mDestroyedWithSaveInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the hub is not initialized, no campaign, option or layout is set up.
        if (hubInitialized) {
            // get campaign id from bundle or intent
            if (savedInstanceState != null) {
                mCampaignId = savedInstanceState.getString("com.dorbevex.internal.CAMPAIGN_ID");
            } else {
                mCampaignId = getIntent().getStringExtra("com.dorbevex.internal.CAMPAIGN_ID");
            }
            // fill campaign field
            if (mCampaignId != null) {
                // An identifier takes precedence over a parcelled object. mIsCreatedFromDatabase
                // decides which key onSaveInstanceState writes, so a restore takes this same
                // branch.
                mIsCreatedFromDatabase = true;
                mInAppTemplateCampaign = (InAppTemplateCampaign) database.getCampaign(mCampaignId);
            } else {
                mIsCreatedFromDatabase = false;
                if (savedInstanceState != null) {
                    mInAppTemplateCampaign = savedInstanceState.getParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT");
                } else {
                    mInAppTemplateCampaign = getIntent().getParcelableExtra("com.dorbevex.internal.CAMPAIGN_OBJECT");
                }
            }
            // if campaign is found, show created view
            if (mInAppTemplateCampaign != null) {
                // For a parcelled campaign the identifier comes from the object, so logging and
                // getCampaignIdentifier work for both sources.
                mCampaignId = mInAppTemplateCampaign.getIdentifier();
                mDisplayOption = mInAppTemplateCampaign.getOption();
                mInAppLayout = new InAppLayout(this, mInAppTemplateCampaign.isFullScreen(), mDisplayOption, this);
                setContentView(mInAppLayout);
                // Only a first creation logs the display, loads the URL and plays the entry
                // effect. After recreation the layout state comes back through
                // onRestoreInstanceState instead, so the display is not logged twice.
                if (savedInstanceState == null) {
                    logManager.logInAppDisplayed(mCampaignId);
                    mInAppLayout.loadUrl(mInAppTemplateCampaign.getContentURL());
                    mInAppLayout.applyEntryEffect(this);
                }
            } else {
                // campaign not found
                logManager.logSdkError(null, "CampaignNotFound");
                finish();
            }
        }
    }

    @Override
    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.IN_APP_TEMPLATE;
    }

    @Override
    public String getCampaignIdentifier() {
        return mCampaignId;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDestroyedWithSaveInstanceState = false;
        // close in app matching timeout if needed
        if (mDisplayOption != null && mDisplayOption.getTimeout() > 0) {
            // Fires timeout milliseconds after this resume. If the activity is paused at that
            // moment, the close is skipped rather than deferred.
            Handler timer = new Handler();
            timer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mIsPaused) {
                        onClose();
                    }
                }
            }, mDisplayOption.getTimeout());
        }
        mIsPaused = false;
        DisplaySettingsUtils.immersiveDisplaying(this, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;
    }

    @Override
    public void onClose() {
        // sanity check => explicit close not allowed but no button
        if (!mDisplayOption.hasCloseButton() || mInAppLayout.isCloseButtonVisible()) {
            // Posted to the main looper so the exit effect and finish run on the UI thread,
            // whichever thread calls onClose.
            Handler handler = new Handler(Looper.getMainLooper());
            // close activity
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A false return means no exit animation will end the activity, so it finishes
                    // here. On true, onAnimationEnd finishes it.
                    if (!mInAppLayout.applyExitEffect(InAppTemplateActivity.this, InAppTemplateActivity.this)) {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // nothing
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the web history. Only when there is none does it close, under
        // the same close-button rule as onClose.
        if (!mInAppLayout.goBackEventually()) {
            if (mInAppLayout.isCloseButtonVisible() || !mDisplayOption.hasCloseButton()) {
                if (!mInAppLayout.applyExitEffect(this, this)) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // nothing
    }

    /**
     * Helper method to start the In-App template activity and pass an In-App template.
     * @param context   Activity context to launch the In-App template notification.
     * @param campaign  In-App template campaign object to be shown.
     */
    public static void launchInAppTemplateCampaignActivity(final Context context, final InAppTemplateCampaign campaign) {
        Intent intent = createIntent(context, campaign);
        context.startActivity(intent);
    }

    /**
     * Helpers method to start the In-App template activity and pass an In-App template identifier.
     * @param context               Activity context to launch the In-App template notification.
     * @param campaignIdentifier    Unique identifier of the In-App template to be shown.
     */
    public static void launchInAppTemplateCampaignActivity(Context context, String campaignIdentifier) {
        Intent intent = createIntent(context, campaignIdentifier);
        context.startActivity(intent);
    }

    /**
     * Helpers method to create the intent to launch to start the In-App template activity with the identifier of the target campaign.
     * @param context               Activity context
     * @param campaignIdentifier    Unique identifier of the In-App template to be shown.
     */
    public static Intent createIntent(Context context, String campaignIdentifier) {
        Intent intent = new Intent(context, InAppTemplateActivity.class);
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaignIdentifier);
        return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
    }

    /**
     * Helpers method to create the intent to launch to start the In-App template activity passing the object of the campaign.
     * @param context   Activity context
     * @param campaign  The In-App template to be shown.
     */
    public static Intent createIntent(Context context, InAppTemplateCampaign campaign) {
        Intent intent = new Intent(context, InAppTemplateActivity.class);
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_OBJECT", campaign);
        return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mIsCreatedFromDatabase) {
            outState.putString("com.dorbevex.internal.CAMPAIGN_ID", mCampaignId);
        } else {
            outState.putParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT", mInAppTemplateCampaign);
        }
        mInAppLayout.saveState(outState);
        // Marks any destroy that follows as a recreation rather than a dismissal, so onDestroy
        // skips the dismissed log. onResume clears the mark again.
        mDestroyedWithSaveInstanceState = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mInAppLayout.restoreState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The dismissal is logged only after a hub-initialized creation that found its campaign,
        // and only when the destroy is not a recreation.
        if (hubInitialized && mInAppTemplateCampaign != null && !mDestroyedWithSaveInstanceState) {
            logManager.logInAppDismissed(mCampaignId);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // No in / out transition
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 100 clears the flag set in onSaveInstanceState, so a later
        // destroy is again logged as a dismissal.
        if (requestCode == 100) {
            mDestroyedWithSaveInstanceState = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
