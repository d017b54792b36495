/*
 * Shows one in-app campaign as an AlertDialog and logs its display, button taps and dismissal
 * through the inherited logManager. The campaign comes either from the database by ID or as a
 * Parcelable passed in the intent; after recreation the same source is read from the saved
 * instance state. A ClassicCampaign gets a single native view, while an EvaluationCampaign first
 * shows the rating view and, after a positive or negative tap, an answer view whose state is kept
 * in mDialogViewState so rotation restores it. The dialog is built in onPostResume when none
 * exists. onDestroy logs a dismissal unless a state save or a button tap has already taken care of
 * it.
 */
package com.dorbevex.android.internal.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.norlenor.internal.FaInternalComponent;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.R;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.ClassicCampaign;
import com.dorbevex.android.internal.object.campaigns.EvaluationCampaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.view.AppEvaluationSecondView;
import com.dorbevex.android.view.AppEvaluationView;
import com.dorbevex.android.view.NativeInAppView;

public class DialogActivity extends FaBaseActivity implements FaInternalComponent {

    private static final Ln logger = new Ln(DialogActivity.class);

    private Campaign campaign;
    private long campaignDatabaseId;
    /**
     * True when restored from saved state, so the displayed event is not logged a second time
     * after a rotation.
     */
    private boolean mCreatedFromSaveInstanceState = false;
    private DialogView mDialogViewState = DialogView.DEFAULT;
    /**
     * Set by onSaveInstanceState and by button taps to stop onDestroy logging a dismissal, and
     * cleared in onResume and on return from the Store.
     */
    private boolean mShouldNotSendInAppDismissedLog;
    private boolean mDismissedLoggedByButton;

    public AlertDialog dialog;

    /**
     * The ID goes into the same extra key that onCreate reads; -1 is the "absent" value, so a real
     * ID must not be -1.
     */
    public static Intent getIntent(Context context, long campaignId) {
        logger.d("Dialog Activity #getIntent" + "   " + campaignId);
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra("EXTRA_CAMPAIGN_DATABASE_ID", campaignId);

        return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
    }

    /**
     * Passes the campaign itself, for campaigns shown without a database ID.
     */
    public static Intent getParcelableIntent(Context context, Campaign campaign) {
        logger.d("Dialog Activity #getIntent" + "   " + campaign.getIdentifier());
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_OBJECT", campaign);

        return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The theme is looked up by reflection; if the field cannot be found, the error is
            // logged and the default theme is kept.
            setTheme(getHoloDialogTheme());
        } catch (Exception e) {
            logger.e("cannot set app theme", e);
        }

        // Without an initialised hub nothing is loaded, campaign stays null, and onPostResume
        // shows no dialog.
        if (hubInitialized) {
            // If the Activity is recreated after a screen rotation, we get the campaign ID in savedInstanceState
            // else we get it from the Intent
            if (savedInstanceState != null) {
                mCreatedFromSaveInstanceState = true;
                // Restores which evaluation step was on screen; a missing value means the first
                // rating view.
                mDialogViewState = DialogView.valueOf(savedInstanceState.getString("EXTRA_DIALOG_VIEW_STATE", DialogView.DEFAULT.name()));
                campaignDatabaseId = savedInstanceState.getLong("EXTRA_CAMPAIGN_DATABASE_ID", -1);
            } else {
                campaignDatabaseId = getIntent().getLongExtra("EXTRA_CAMPAIGN_DATABASE_ID", -1);
            }

            // -1 means no database ID was given, so the Parcelable campaign is used instead.
            if (campaignDatabaseId != -1) {
                mIsCreatedFromDatabase = true;
                campaign = database.getCampaign(campaignDatabaseId);
            } else {
                mIsCreatedFromDatabase = false;
                if (savedInstanceState != null) {
                    campaign = savedInstanceState.getParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT");
                } else {
                    campaign = getIntent().getParcelableExtra("com.dorbevex.internal.CAMPAIGN_OBJECT");
                }
            }

            if (campaign != null) {
                logger.d("DialogActivity#onCreate");
            } else {
                logger.e("No campaign for id : " + campaignDatabaseId);
                // Nothing can be shown without a campaign, so the activity closes right away.
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here so a dismissal after resuming is logged again, even if a state save set the
        // flag earlier.
        mShouldNotSendInAppDismissedLog = false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The null check keeps one dialog per activity instance; a recreated activity starts with
        // a null dialog and builds it again from the restored state.
        if (dialog == null && campaign != null) {
            displayCampaignDialog(campaign, mDialogViewState);
        }
    }

    @Override
    public void onDestroy() {
        if (hubInitialized && campaign != null && !mShouldNotSendInAppDismissedLog && !mDismissedLoggedByButton) {
            logManager.logInAppDismissed(campaign.getIdentifier());
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    private void displayCampaignDialog(@NonNull Campaign campaign, DialogView view) {
        logger.d("Dialog Activity #displayCampaignDialog" + "   " + campaign.getCampaignType().name());
        if (campaign instanceof ClassicCampaign) {
            displayClassicCampaignDialog((ClassicCampaign) campaign);
        } else if (campaign instanceof EvaluationCampaign) {
            switch (view) {
                case DEFAULT:
                    displayEvaluationCampaignDialog((EvaluationCampaign) campaign);
                    break;
                case POSITIVE:
                case NEGATIVE:
                    // The answer view is chosen by the restored state; POSITIVE and NEGATIVE both
                    // end at the break in default.
                    displayEvaluationAnswerDialog((EvaluationCampaign) campaign, view);
                default:
                    break;
            }
        } else {
            logger.e("Not a native campaign, will not be displayed");
            finish();
            return;
        }

        // Only the first creation logs a display; recreation after a rotation would otherwise
        // count the same campaign again.
        if (!mCreatedFromSaveInstanceState) {
            logManager.logInAppDisplayed(campaign.getIdentifier());
        }
    }

    private void displayClassicCampaignDialog(ClassicCampaign campaign) {
        AlertDialog.Builder builder = getDialogBuilder();

        NativeInAppView nativeInAppView = new NativeInAppView(this, campaign);
        builder.setView(nativeInAppView);

        mapBackButtonToDismiss(builder);

        dialog = builder.create();
        dialog.show();
    }

    private void displayEvaluationCampaignDialog(EvaluationCampaign campaign) {
        AlertDialog.Builder builder = getDialogBuilder();

        AppEvaluationView appEvaluationView = new AppEvaluationView(this, campaign);
        builder.setView(appEvaluationView);

        mapBackButtonToDismiss(builder);

        dialog = builder.create();
        dialog.show();
    }

    private void displayEvaluationAnswerDialog(EvaluationCampaign campaign, DialogView dialogViewState) {
        AlertDialog.Builder builder = getDialogBuilder();

        AppEvaluationSecondView appEvaluationSecondView = new AppEvaluationSecondView(this, campaign, dialogViewState);
        builder.setView(appEvaluationSecondView);

        mapBackButtonToDismiss(builder);

        dialog = builder.create();
        dialog.show();

        mDialogViewState = dialogViewState;
    }

    private void mapBackButtonToDismiss(AlertDialog.Builder builder) {
        // Not cancelable, so back and outside taps do not just close the dialog and leave an empty
        // activity behind; back is handled by the key listener below.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // No need to log that the campaign has been dismissed thanks to the call to finish
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                    finish();
                }
                // Returning false leaves the event unconsumed for any other handler.
                return false;
            }
        });

    }

    @Override
    public void finish() {
        // Dismisses the dialog before closing so it does not outlive the activity window.
        if (dialog != null) {
            dialog.dismiss();
        }

        super.finish();
    }

    private AlertDialog.Builder getDialogBuilder() {
        return new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppDialogStyle));
    }

    private int getHoloDialogTheme() throws NoSuchFieldException, IllegalAccessException {
        // Reads the platform style ID by field name; it throws if the field is missing, and
        // onCreate catches that.
        return (Integer) android.R.style.class.getDeclaredField("Theme_Holo_Light_Panel").get(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the relevant info to recreate the dialog after a screen rotation
        if (mIsCreatedFromDatabase) {
            // Saves only the ID for database campaigns, so the campaign is read again on
            // recreation rather than stored in the Bundle.
            outState.putLong("EXTRA_CAMPAIGN_DATABASE_ID", campaignDatabaseId);
        } else {
            outState.putParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT", campaign);
        }

        outState.putString("EXTRA_DIALOG_VIEW_STATE", mDialogViewState.name());

        // A state save comes before destruction on rotation, so the next onDestroy must not log
        // the campaign as dismissed.
        mShouldNotSendInAppDismissedLog = true;

        super.onSaveInstanceState(outState);
    }

    public void onNativeAlertCustomButtonTapped(@NonNull CampaignButton button) {
        // Logs the dismissal with the tapped button's ID; both flags then stop onDestroy logging a
        // second, button-less dismissal.
        logManager.logInAppDismissed(campaign.getIdentifier(), button.getIdentifier());
        mShouldNotSendInAppDismissedLog = true;
        mDismissedLoggedByButton = true;

        // A false result from doAction means the button opened nothing else, so the activity
        // closes.
        if (!button.doAction(this)) {
            finish();
        }
    }

    public void onEvaluationNegativeButtonTapped(EvaluationCampaign campaign) {
        // The rating dialog is closed before the answer dialog is built, so only one is ever on
        // screen.
        dialog.dismiss();
        logManager.logEvaluationBoosterNegPressed(campaign.getIdentifier());

        displayEvaluationAnswerDialog(campaign, DialogView.NEGATIVE);
    }

    public void onEvaluationPositiveButtonTapped(EvaluationCampaign campaign) {
        dialog.dismiss();
        logManager.logEvaluationBoosterPosPressed(campaign.getIdentifier());

        displayEvaluationAnswerDialog(campaign, DialogView.POSITIVE);
    }

    public void onEvaluationRateButtonTapped(EvaluationCampaign campaign) {
        logManager.logEvaluationRatePressed(campaign.getIdentifier());

        // On success the activity stays open under the Store page; if the Store cannot be opened,
        // the activity closes.
        if (!FAWebView.openAppPageInPlayStore(this)) {
            logger.e("Couldn't open the App page on the Store");

            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the Store re-enables the dismissed log for evaluation campaigns
        if (requestCode == 100 && campaign instanceof EvaluationCampaign) {
            mShouldNotSendInAppDismissedLog = false;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public enum DialogView {
        DEFAULT,
        POSITIVE,
        NEGATIVE
    }
}
