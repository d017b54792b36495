/*
 * Builds the native dialog from the in_app_dialog layout. It fills the title and text, puts each
 * campaign button into the next slot, and puts the dismiss button after them. Slots are the
 * layout's three buttons, and buttonAt creates and appends any further button. Taps go back to the
 * DialogActivity: a campaign button hands its CampaignButton over, and dismiss finishes the
 * activity.
 */
package com.dorbevex.android.view;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.dorbevex.android.R;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.object.campaigns.ClassicCampaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;

import java.util.List;

/**
 * The classic native dialog: the campaign's title and text, its buttons in their order, then the
 * dismiss button when the campaign has a dismiss text.
 */
public class NativeInAppView extends LinearLayout {

    public NativeInAppView(final DialogActivity activity, ClassicCampaign campaign) {
        super(activity);

        LayoutInflater.from(activity).inflate(R.layout.in_app_dialog, this, true);

        AppCompatTextView title = findViewById(R.id.dialog_title);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setText(campaign.getTitle());

        AppCompatTextView content = findViewById(R.id.content_view);
        content.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        content.setText(campaign.getText());

        LinearLayout buttonsLayout = findViewById(R.id.layout_button_containter);
        Button[] slots = {findViewById(R.id.button1), findViewById(R.id.button2), findViewById(R.id.button3)};
        List<CampaignButton> buttons = campaign.getCampaignButtons();
        // A null button list is treated as no buttons.
        int count = buttons == null ? 0 : buttons.size();
        // TextUtils.isEmpty covers both null and empty text, so either leaves the dismiss button
        // out.
        boolean hasDismiss = !TextUtils.isEmpty(campaign.getDismissButtonText());

        // Side by side while two fit, stacked beyond.
        buttonsLayout.setOrientation(count + (hasDismiss ? 1 : 0) > 2 ? VERTICAL : HORIZONTAL);

        for (int i = 0; i < count; i++) {
            // Final so that each listener captures its own iteration's button.
            final CampaignButton campaignButton = buttons.get(i);
            Button button = buttonAt(buttonsLayout, slots, i);
            button.setText(campaignButton.getText());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onNativeAlertCustomButtonTapped(campaignButton);
                }
            });
        }

        if (hasDismiss) {
            // Dismiss takes the index right after the last campaign button. For example, two
            // campaign buttons put it in button3, while three put it in a newly created button.
            Button dismiss = buttonAt(buttonsLayout, slots, count);
            dismiss.setText(campaign.getDismissButtonText());
            dismiss.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onDestroy logs the dismissal.
                    activity.finish();
                }
            });
        }
    }

    /**
     * The layout's three buttons first, then new ones added to the row.
     */
    private static Button buttonAt(LinearLayout buttonsLayout, Button[] slots, int index) {
        Button button;
        // Indexes 0 to 2 reuse the layout's buttons. Index 3 and above create a Button and append
        // it to the end of the row.
        if (index < slots.length) {
            button = slots[index];
        } else {
            button = new Button(buttonsLayout.getContext());
            buttonsLayout.addView(button);
        }
        // Every slot that is used is made visible whatever its state in the layout, while unused
        // slots keep the layout's visibility.
        button.setVisibility(VISIBLE);
        return button;
    }
}
