package com.dorbevex.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import com.dorbevex.android.FAWebView;
import com.dorbevex.android.R;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

/**
 * Content of the in-app activities: the overlay colour over the whole window, and on it a card
 * holding the campaign's FAWebView and, when the option has one, the close button. The card is
 * sized and placed by the display option unless the campaign is full screen.
 */
public class InAppLayout extends FrameLayout {

    private static final String KEY_CLOSE_BUTTON_VISIBLE = "com.dorbevex.internal.CLOSE_BUTTON_VISIBLE";

    private final DisplayOption option;
    private final CurrentCampaignAdapter currentCampaignAdapter;
    private final CardView cardView;
    private final FAWebView webView;
    private View closeButton;

    private final Runnable showCloseButton = new Runnable() {
        @Override
        public void run() {
            closeButton.setVisibility(VISIBLE);
        }
    };

    public InAppLayout(Activity activity, boolean fullScreen, DisplayOption option, CurrentCampaignAdapter currentCampaignAdapter) {
        super(activity);
        this.option = option;
        this.currentCampaignAdapter = currentCampaignAdapter;
        setBackgroundColor(option.getColor());

        cardView = new CardView(activity);
        cardView.setCardElevation(option.getCardElevation());
        if (option.getCornerType() == 0) {
            cardView.setRadius(option.getCornerRadius());
        }
        // A size below 1 px means none was given: the card then fills that direction.
        int width = fullScreen || option.getWidthInPx() < 1 ? LayoutParams.MATCH_PARENT : option.getWidthInPx();
        int height = fullScreen || option.getHeightInPx() < 1 ? LayoutParams.MATCH_PARENT : option.getHeightInPx();
        LayoutParams cardParams = new LayoutParams(width, height, option.getPosition());
        cardParams.setMargins(option.getPaddingLeftInPx(), option.getPaddingTopInPx(),
                option.getPaddingRightInPx(), option.getPaddingBottomInPx());
        addView(cardView, cardParams);

        webView = new FAWebView(activity, currentCampaignAdapter);
        cardView.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (option.hasCloseButton()) {
            CloseButton.createAndAddtoInAppLayout(this, cardView);
            closeButton = cardView.findViewById(R.id.button);
            // The appear time is in milliseconds; the button stays hidden until then.
            if (option.getCloseButtonAppearTime() > 0) {
                closeButton.setVisibility(INVISIBLE);
                postDelayed(showCloseButton, (long) option.getCloseButtonAppearTime());
            }
        }
    }

    CurrentCampaignAdapter getCurrentCampaignAdapter() {
        return currentCampaignAdapter;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Plays the option's entry effect on the card; an entry delay of 0 plays none.
     */
    public void applyEntryEffect(Context context) {
        Animation animation = option.getEntryEffect(context);
        if (animation != null) {
            cardView.startAnimation(animation);
        }
    }

    /**
     * Plays the option's exit effect on the card, telling the listener when it ends.
     *
     * @return false when the option has no exit effect, so the caller closes at once
     */
    public boolean applyExitEffect(Context context, Animation.AnimationListener listener) {
        Animation animation = option.getExitEffect(context);
        if (animation == null) {
            return false;
        }
        animation.setAnimationListener(listener);
        cardView.startAnimation(animation);
        return true;
    }

    public boolean isCloseButtonVisible() {
        return closeButton != null && closeButton.getVisibility() == VISIBLE;
    }

    /**
     * Steps back in the web history.
     *
     * @return false when there is nothing to go back to
     */
    public boolean goBackEventually() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void saveState(Bundle outState) {
        webView.saveState(outState);
        outState.putBoolean(KEY_CLOSE_BUTTON_VISIBLE, isCloseButtonVisible());
    }

    /**
     * A close button already shown before the recreation shows again at once.
     */
    public void restoreState(Bundle savedInstanceState) {
        webView.restoreState(savedInstanceState);
        if (closeButton != null && savedInstanceState.getBoolean(KEY_CLOSE_BUTTON_VISIBLE)) {
            removeCallbacks(showCloseButton);
            closeButton.setVisibility(VISIBLE);
        }
    }
}
