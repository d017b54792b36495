/*
 * Builds the follow-up screen of an app evaluation dialog from the shared in_app_dialog layout,
 * filling title, content and buttons from the campaign's positive or negative texts according to
 * the state passed in. Button clicks hand control back to the hosting DialogActivity, either
 * finishing it or reporting a rate tap along with the campaign.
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

public class AppEvaluationSecondView extends LinearLayout {

    /**
     * The activity serves both as the context for inflation and as the target of every button
     * callback, so it must be the activity hosting this view.
     */
    public AppEvaluationSecondView(DialogActivity activity, EvaluationCampaign campaign, DialogActivity.DialogView state) {

        super(activity);

        LayoutInflater

                // Inflate the XML layout into this view.
                .from(activity)
                .inflate(R.layout.in_app_dialog, this, true);

        AppCompatTextView mTextTittle = findViewById(R.id.dialog_title);
        AppCompatTextView mTextContent = findViewById(R.id.content_view);
        LinearLayout mButtonsLayout = findViewById(R.id.layout_button_containter);

        mButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

        // A state other than POSITIVE or NEGATIVE leaves the title, content and buttons as the
        // layout inflated them.
        if (state.equals(DialogActivity.DialogView.POSITIVE)) {

            mTextTittle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            mTextTittle.setText(campaign.getPosTitle());

            mTextContent.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            mTextContent.setText(campaign.getPosContents());

            // The positive screen shows two buttons side by side: button1 dismisses by finishing
            // the activity, and button2 reports a rate tap with the campaign.
            Button button1 = findViewById(R.id.button1);
            button1.setVisibility(VISIBLE);
            button1.setText(campaign.getPosDismiss());
            button1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });

            Button button2 = findViewById(R.id.button2);
            button2.setVisibility(VISIBLE);
            button2.setText(campaign.getPosRate());
            button2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onEvaluationRateButtonTapped(campaign);
                }
            });

        } else if (state.equals(DialogActivity.DialogView.NEGATIVE)) {

            mTextTittle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            mTextTittle.setText(campaign.getNegTitle());

            mTextContent.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            mTextContent.setText(campaign.getNegContents());

            mButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Only button1 is set up here, so the negative screen offers just a dismiss action
            // that finishes the activity.
            Button button1 = findViewById(R.id.button1);
            button1.setVisibility(VISIBLE);
            button1.setText(campaign.getNegDismiss());
            button1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }
}
