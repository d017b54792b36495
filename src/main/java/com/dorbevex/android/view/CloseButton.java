/*
 * Adds a close icon to the top right corner of an in-app card. createAndAddtoInAppLayout builds a
 * click listener that closes the layout's current campaign. The icon is then created with that
 * listener and placed in a full-width RelativeLayout row appended to the card.
 */
package com.dorbevex.android.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.dorbevex.android.R;

public class CloseButton {

    /**
     * A private constructor, since the class only offers static helpers.
     */
    private CloseButton() {

    }

    static void createAndAddtoInAppLayout(@NonNull final InAppLayout inAppLayout, @NonNull CardView cardView) {

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close is only forwarded when the layout's context is an Activity; with any
                // other context a tap does nothing.
                if (inAppLayout.getContext() instanceof Activity) {
                    inAppLayout.getCurrentCampaignAdapter().onClose();
                }
            }
        };

        createAndAddCloseButton(cardView, onClickListener);
    }

    /**
     * Generate a close image button and add it at the top right of the given view
     *
     * @param view                to add the button
     * @param onCloseClickListener action executed whenever the button is tapped
     */
    private static void createAndAddCloseButton(@NonNull ViewGroup view, @NonNull View.OnClickListener onCloseClickListener) {
        final ImageView button = createCloseButton(view.getContext(), onCloseClickListener);
        addCloseButton(view, button);
    }

    private static ImageView createCloseButton(@NonNull Context context, @NonNull View.OnClickListener onCloseClickListener) {
        // prepare button
        final ImageView button = new ImageView(context);
        button.setImageResource(R.drawable.ic_menu_close_clear_cancel);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Together these rules pin the icon to the right and top edges of its RelativeLayout
        // container.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        button.setLayoutParams(params);
        button.setOnClickListener(onCloseClickListener);
        button.setId(R.id.button);
        return button;
    }

    private static void addCloseButton(ViewGroup view, ImageView closeButton) {
        // The container matches the card's width and wraps its height, so the right-alignment rule
        // puts the icon at the card's right edge. It is added after the card's existing children.
        RelativeLayout buttonContainer = new RelativeLayout(closeButton.getContext());
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonContainer.addView(closeButton);
        view.addView(buttonContainer, layout);
    }
}
