/*
 * Represents a campaign that carries a local notification as the raw JSON text of its content.
 * parse stores that text unchanged. createFollowMessage re-parses it with PushData each time it is
 * called, so the stored text is the only state kept and the only value written to the parcel.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.object.PushData;

import org.json.JSONObject;

public class LocalNotificationCampaign extends Campaign
{
    private String pushJsonData;

    public LocalNotificationCampaign()
    {
    }

    /**
     * Reads the base Campaign fields and pushJsonData, matching writeToParcel. Keep the two in
     * step.
     */
    public LocalNotificationCampaign(Parcel source)
    {
        super(source);
        pushJsonData = source.readString();
    }

    public static final Parcelable.Creator<LocalNotificationCampaign> CREATOR = new Parcelable.Creator<LocalNotificationCampaign>()
    {
        @Override
        public LocalNotificationCampaign createFromParcel(Parcel source)
        {
            return new LocalNotificationCampaign(source);
        }

        @Override
        public LocalNotificationCampaign[] newArray(int size)
        {
            return new LocalNotificationCampaign[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(pushJsonData);
    }

    public static Campaign parse(String identifier, JSONObject content)
    {
        LocalNotificationCampaign campaign = new LocalNotificationCampaign();
        //Parse type
        campaign.setType(CampaignType.LOCAL_NOTIFICATION);
        //Parse identifier
        campaign.setIdentifier(identifier);
        //Parse content
        campaign.setPushJsonData(content.toString());
        return campaign;
    }

    public String getPushJsonData()
    {
        return pushJsonData;
    }

    private void setPushJsonData(String pushJsonData)
    {
        this.pushJsonData = pushJsonData;
    }

    @Override
    public FollowMessage createFollowMessage()
    {
        FollowMessage message = null;
        // When PushData.parse returns null, no message is built and this method returns null, so
        // callers must handle a null result.
        PushData pushData = PushData.parse(pushJsonData);
        if (pushData != null)
        {
            message = pushData.createFollowMessage();
            message.setMessageType("native");
            message.setLayout("notif");
        }
        return message;
    }
}
