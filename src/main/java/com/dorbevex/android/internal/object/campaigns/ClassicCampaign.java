/*
 * Defines the "classic" campaign kind, which adds a title, a text, a dismiss-button label and a
 * list of buttons. Its parse method is called from Campaign.createCampaign, and Campaign.parse
 * fills in the shared fields afterwards. For Parcel transfer it appends its own fields after the
 * base fields and reads them back in the same order. The message handler is not parceled, so after
 * unparceling it is taken from the hub and passed to every button again.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassicCampaign extends Campaign {
    private String title;
    private String text;
    private String dismissButtonText;
    private List<CampaignButton> campaignButtons;
    /**
     * Not written to a Parcel; it is restored in the Parcel constructor instead.
     */
    private MessageHandler mMessageHandler;

    public static final Parcelable.Creator<ClassicCampaign> CREATOR
            = new Parcelable.Creator<ClassicCampaign>() {
        public ClassicCampaign createFromParcel(Parcel source) {
            return new ClassicCampaign(source);
        }

        public ClassicCampaign[] newArray(int size) {
            return new ClassicCampaign[size];
        }
    };

    public ClassicCampaign() {
        super();
    }

    /**
     * After the base fields, this reads title, text, dismiss label and buttons in the same order
     * writeToParcel writes them.
     */
    public ClassicCampaign(Parcel in) {
        super(in);

        this.title = in.readString();
        this.text = in.readString();
        this.dismissButtonText = in.readString();
        this.campaignButtons = new ArrayList<>();
        // The button class loader is passed so readList can rebuild the parceled CampaignButton
        // objects.
        in.readList(campaignButtons, CampaignButton.class.getClassLoader());

        // The handler is taken from the hub through this callback, because the Parcel does not
        // carry it.
        NorleNorInternal.componentInit(new FaInternalComponent() {

            @Override
            public void init(@NonNull Hub hub) {
                ClassicCampaign.this.mMessageHandler = hub.getMessageHandler();
            }
        });

        // Gives every restored button the handler held at this point, since the buttons lost
        // theirs when they were parceled.
        for (CampaignButton campaignButton : campaignButtons) {
            campaignButton.setMessageHandler(mMessageHandler);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields must come first to match the read order in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeString(this.text);
        dest.writeString(this.dismissButtonText);
        dest.writeList(this.campaignButtons);
    }

    @Override
    @NonNull
    public FollowMessage createFollowMessage() {
        FollowMessage followMessage = super.createFollowMessage();
        followMessage.setBody(text);
        followMessage.setTitle(title);
        followMessage.setMessageType("native");
        // Classic campaigns are shown with the "popup" layout, unlike push messages, which use
        // "notif".
        followMessage.setLayout("popup");
        return followMessage;
    }

    /**
     * All four keys are required; a missing one throws JSONException, which propagates through
     * Campaign.parse and parseList.
     */
    public static ClassicCampaign parse(String identifier, JSONObject jsonContent, MessageHandler messageHandler) throws JSONException {
        ClassicCampaign campaign = new ClassicCampaign();
        // Type and identifier are set here because Campaign.parse sets only the shared fields
        // after this method returns.
        campaign.setType(CampaignType.CLASSIC);
        campaign.setIdentifier(identifier);
        campaign.setTitle(jsonContent.getString("message_title"));
        campaign.setText(jsonContent.getString("message_contents"));
        campaign.setDismissButtonText(jsonContent.getString("dismiss_btn"));
        // The buttons get the handler supplied by the caller, the same one Campaign.parse passed
        // in.
        campaign.setCampaignButtons(CampaignButton.parseList(jsonContent.getJSONArray("buttons"), messageHandler));
        return campaign;
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    private void setText(String text) {
        this.text = text;
    }

    public String getDismissButtonText() {
        return dismissButtonText;
    }

    private void setDismissButtonText(String dismissButtonText) {
        this.dismissButtonText = dismissButtonText;
    }

    public List<CampaignButton> getCampaignButtons() {
        return campaignButtons;
    }

    private void setCampaignButtons(List<CampaignButton> campaignButtons) {
        this.campaignButtons = campaignButtons;
    }
}
