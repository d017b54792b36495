package com.dorbevex.android.view;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.campaign.CampaignManager;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

/**
 * Card that shows a banner campaign's web content over the current activity window. When one
 * banner closes, the next pending banner, if any, is shown.
 */
public class BannerView extends CardView implements Animation.AnimationListener, FaInternalComponent, CurrentCampaignAdapter {

    private final Activity activity;
    private final DisplayOption option;

    private CampaignManager campaignManager;
    /** Closes the banner at its timeout; a close before that cancels it. */
    private Runnable closeOnTimeout;

    /**
     * Private, so instances come only from showBanner, which builds one per displayed banner.
     */
    private BannerView(Activity activity, DisplayOption option) {
        super(activity);
        this.activity = activity;
        this.option = option;
    }

    /**
     * Must run before getCampaignIdentifier or showBanner; campaignManager is null until then.
     */
    @Override
    public void init(@NonNull Hub hub) {
        this.campaignManager = new CampaignManager(hub);
    }

    @Override
    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.BANNER_VIEW;
    }

    @Override
    public String getCampaignIdentifier() {
        // Null when no banner campaign is available.
        InAppTemplateCampaign inAppTemplateCampaign = campaignManager.getBannerCampaign();
        return inAppTemplateCampaign == null ? null : inAppTemplateCampaign.getIdentifier();
    }

    /**
     * Add FAWebView to the inner view
     *
     * @param url    being loaded
     * @param option options like color, size, corner, etc...
     */
    private void setup(String url, DisplayOption option) {
        FAWebView webView = new FAWebView(getContext(), this);
        webView.setBackgroundColor(option.getColor());
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layout);
        webView.loadUrl(url);
        addView(webView);
    }

    /**
     * The display queue's entry for a banner template: shows it over the given activity.
     */
    public static void showBanner(@NonNull Activity activity, @NonNull InAppTemplateCampaign campaign) {
        BannerView bannerView = new BannerView(activity, campaign.getOption());
        if (NorleNorInternal.componentInit(bannerView)) {
            bannerView.showBanner(activity, campaign, InAppTemplateManager.getIndexUrl(campaign.getIdentifier()));
        }
    }

    private void showBanner(Activity activity) {
        InAppTemplateCampaign inAppTemplateCampaign = campaignManager.getBannerCampaign();
        if (inAppTemplateCampaign != null) {
            String url = InAppTemplateManager.getIndexUrl(inAppTemplateCampaign.getIdentifier());
            showBanner(activity, inAppTemplateCampaign, url);
        }
    }

    /**
     * Add custom NorleNor view at top level root view and applies custom display effect and delay on banner
     *
     * @param activity where NorleNor view should be added at top level root view
     * @param url      the url with dynamic content
     * @param campaign associated to banner
     */
    private void showBanner(Activity activity, InAppTemplateCampaign campaign, String url) {

        if (activity != null && campaign != null) {
            DisplayOption option = campaign.getOption();
            campaignManager.updateCampaign(campaign);

            //---------------- CUSTOM VIEW DISPLAY  -----------------------------------//
            final BannerView cardView = new BannerView(activity, option);
            NorleNorInternal.componentInit(cardView);
            cardView.setup(url, option);

            //---------------- CUSTOM VIEW SIZE  -----------------------------------//
            int width = option.getWidthInPx() < 1 ? FrameLayout.LayoutParams.MATCH_PARENT : option.getWidthInPx();
            int height = option.getHeightInPx() < 1 ? FrameLayout.LayoutParams.WRAP_CONTENT : option.getHeightInPx();
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

            //---------------- CUSTOM VIEW POSITIONNING  -----------------------------------//
            layoutParams.gravity = option.getPosition();

            //---------------- CUSTOM CORNERS  -----------------------------------//
            if (option.getCornerType() == 0) {
                cardView.setRadius(option.getCornerRadius());
            }

            //---------------- CUSTOM MARGINS  -----------------------------------//
            layoutParams.setMargins(option.getPaddingLeftInPx(), option.getPaddingTopInPx(),
                    option.getPaddingRightInPx(), option.getPaddingBottomInPx());

            //---------------- ADDING TO SURFACE VIEW -----------------------------------//
            activity.getWindow().addContentView(cardView, layoutParams);

            // An entry delay of 0 means no entry effect.
            final Animation animationEntry = option.getEntryEffect(activity);
            if (animationEntry != null) {
                cardView.startAnimation(animationEntry);
            }

            // A timeout of 0 or less keeps the banner until it is closed.
            if (option.getTimeout() > 0) {
                cardView.closeOnTimeout = new Runnable() {
                    @Override
                    public void run() {
                        cardView.onClose();
                    }
                };
                cardView.postDelayed(cardView.closeOnTimeout, option.getTimeout());
            }
        }
    }


    /**
     * Entry point to close a banner
     */
    @Override
    public void onClose() {
        removeCallbacks(closeOnTimeout);
        // Closing only starts the exit animation; the view is hidden later, in onAnimationEnd.
        // Without an exit effect (delay 0) the banner is hidden at once.
        Animation animationExit = option.getExitEffect(activity);
        if (animationExit == null) {
            onAnimationEnd(null);
            return;
        }
        startAnimation(animationExit);
        // onAnimationStart and onAnimationEnd are triggered when animation starts and ends

        // drop the current banner
        animationExit.setAnimationListener(this);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE hides the card but leaves it attached to the window.
        setVisibility(GONE);
        // The next banner is not shown on an activity that is finishing.
        if (activity != null && !activity.isFinishing()) {
            showBanner(activity);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
