/*
 * Builds the first screen of an app evaluation dialog from the in_app_dialog layout, filling the
 * title, content and three buttons from the campaign's global texts. Each button reports back to
 * the hosting DialogActivity: dismiss finishes it, while the positive and negative answers call
 * its matching handler with the campaign.
 */
package com.dorbevex.android.view;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.dorbevex.android.R;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.object.campaigns.EvaluationCampaign;

public class AppEvaluationView extends LinearLayout {

    public AppEvaluationView(DialogActivity activity, EvaluationCampaign campaign) {
        super(activity);

        // Inflation attaches the layout to this view itself, so the findViewById calls below
        // search its own children.
        LayoutInflater

                // Inflate the XML layout into this view.
                .from(activity)
                .inflate(R.layout.in_app_dialog, this, true);

        AppCompatTextView mTextTittle = findViewById(R.id.dialog_title);
        mTextTittle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mTextTittle.setText(campaign.getGlobalTitle());

        AppCompatTextView mTextContent = findViewById(R.id.content_view);
        mTextContent.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        LinearLayout mButtonsLayout = findViewById(R.id.layout_button_containter);

        mTextContent.setText(campaign.getGlobalContents());

        // Vertical orientation stacks the three buttons, unlike the horizontal row used on the
        // second screen.
        mButtonsLayout.setOrientation(LinearLayout.VERTICAL);

        // button3 dismisses by finishing the activity, while button2 and button1 carry the
        // negative and positive answers.
        Button button3 = findViewById(R.id.button3);
        button3.setVisibility(VISIBLE);
        button3.setText(campaign.getGlobalDismiss());
        button3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        Button button2 = findViewById(R.id.button2);
        button2.setVisibility(VISIBLE);
        button2.setText(campaign.getGlobalNeg());
        button2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onEvaluationNegativeButtonTapped(campaign);
            }
        });

        Button button1 = findViewById(R.id.button1);
        button1.setVisibility(VISIBLE);
        button1.setText(campaign.getGlobalPos());
        button1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onEvaluationPositiveButtonTapped(campaign);
            }
        });

    }
}
