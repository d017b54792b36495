/*
 * Represents an in-app campaign whose content is a zipped template, with a DisplayOption
 * describing how it is laid out. parse builds one from JSON by reading the display option and an
 * optional "url". filter picks these campaigns out of a mixed list by their type tag. The layout
 * helpers, such as isFullScreen, let callers choose a presentation by comparing the option's type
 * and size with the device size. The zip URL and option survive parceling after the base Campaign
 * fields.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InAppTemplateCampaign extends Campaign
{
    private String zipURL;

    /**
     * Starts as a default option so a campaign built without parse still has one; parse and the
     * parcel constructor replace it.
     */
    private DisplayOption option = new DisplayOption();

    private InAppTemplateCampaign()
    {
    }

    /**
     * Private because only CREATOR should rebuild from a parcel; the read order must mirror
     * writeToParcel.
     */
    private InAppTemplateCampaign(Parcel in)
    {
        super(in);
        // Deserialize InApp Template Campaign
        zipURL = in.readString();
        option = in.readParcelable(DisplayOption.class.getClassLoader());
    }

    /**
     * Builds a campaign directly, leaving option at its default rather than parsing one.
     */
    public InAppTemplateCampaign(String identifier, CampaignType type, String content, String zipURL)
    {
        this.setIdentifier(identifier);
        this.setType(type);
        this.setContent(content);
        this.zipURL = zipURL;
    }

    public static InAppTemplateCampaign parse(String identifier, JSONObject content)
    {
        InAppTemplateCampaign campaign = new InAppTemplateCampaign();
        //Parse identifier
        campaign.setIdentifier(identifier);
        //Parse type
        campaign.setType(CampaignType.IN_APP_TEMPLATE);

        DisplayOption displayOption = DisplayOption.parseOption(content);
        campaign.setOption(displayOption);

        // Parse parameters
        campaign.zipURL = content.optString("url", null);
        return campaign;
    }

    /**
     * Returns a new list, empty for a null input, holding only campaigns whose type tag is
     * IN_APP_TEMPLATE. The cast depends on that tag: any campaign tagged this way must actually be
     * an InAppTemplateCampaign, or a ClassCastException is thrown.
     */
    public static List<InAppTemplateCampaign> filter(List<Campaign> campaigns)
    {
        List<InAppTemplateCampaign> inAppTemplateCampaigns = new ArrayList<InAppTemplateCampaign>();
        if (campaigns != null)
        {
            for (Campaign campaign : campaigns)
            {
                if (campaign.getCampaignType() == CampaignType.IN_APP_TEMPLATE)
                {
                    inAppTemplateCampaigns.add((InAppTemplateCampaign) campaign);
                }
            }
        }
        return inAppTemplateCampaigns;
    }

    public String getZipURL()
    {
        return zipURL;
    }

    public DisplayOption getOption()
    {
        return option;
    }

    private void setOption(DisplayOption option)
    {
        this.option = option;
    }

    @Override
    public String toString()
    {
        return "InAppTemplateCampaign{" +
                "option=" + option +
                '}';
    }

    /**
     * A null option, a FULLSCREEN type or a zero height or width all count as full screen.
     * Otherwise the option is full screen only when neither dimension is smaller than the
     * device's. Index 0 is compared with width and index 1 with height. For example, on a 360x640
     * dp device, a 360x640 popup is full screen, while a 300x640 one is not because its width is
     * smaller.
     */
    public boolean isFullScreen()
    {
        // Without a full size set, the template is treated as full screen
        boolean fullScreen =
                option == null
                        || option.getType() == DisplayOption.Type.FULLSCREEN
                        || option.getHeightInDp() == 0
                        || option.getWidthInDp() == 0
                        || (!(option.getHeightInDp() < Configuration.getDeviceDimensionInDp()[1])
                        && !(option.getWidthInDp() < Configuration.getDeviceDimensionInDp()[0]));
        return fullScreen;
    }

    public boolean isEmbedded()
    {
        // Unlike isFullScreen, this and the next two helpers do not handle a null option.
        return option.getType() == DisplayOption.Type.EMBEDDED;
    }

    public boolean isBanner()
    {
        return option.getType() == DisplayOption.Type.BANNER;
    }

    public boolean isNormal()
    {
        // A FULLSCREEN option counts as normal as well, so isNormal and isFullScreen can both be
        // true.
        return option.getType() == DisplayOption.Type.POPUP || option.getType() == DisplayOption.Type.FULLSCREEN;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(zipURL);
        dest.writeParcelable(option, flags);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<InAppTemplateCampaign> CREATOR = new Parcelable.Creator<InAppTemplateCampaign>()
    {
        public InAppTemplateCampaign createFromParcel(Parcel in)
        {
            return new InAppTemplateCampaign(in);
        }

        public InAppTemplateCampaign[] newArray(int size)
        {
            return new InAppTemplateCampaign[size];
        }
    };

    /**
     * Derives the index URL from the campaign identifier through InAppTemplateManager, not from
     * zipURL.
     */
    public String getContentURL()
    {
        return InAppTemplateManager.getIndexUrl(this.getIdentifier());
    }

    @NonNull
    @Override
    public FollowMessage createFollowMessage()
    {
        FollowMessage message = super.createFollowMessage();
        message.setUrl(zipURL);
        message.setMessageType("template");
        // The layout is the enum constant name of the option type, so renaming a
        // DisplayOption.Type constant changes this value.
        message.setLayout(option.getType().name());
        return message;
    }
}
