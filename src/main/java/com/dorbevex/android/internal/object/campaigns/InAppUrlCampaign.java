/*
 * Represents an in-app campaign that shows a web URL with a title, an auto-display flag, free-form
 * string parameters and a DisplayOption. parse reads these from JSON and throws when the required
 * URL or title keys are missing. When no display option can be built, it falls back to a default
 * made by createRichDefaultOption. The two intent-target helpers build action strings from the
 * app's package name. All fields are written after the base Campaign fields when parceled and read
 * back in the same order.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppUrlCampaign extends Campaign
{
    private static final Ln logger = new Ln(InAppUrlCampaign.class);

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<InAppUrlCampaign> CREATOR = new Parcelable.Creator<InAppUrlCampaign>()
    {
        @Override
        public InAppUrlCampaign createFromParcel(Parcel source)
        {
            return new InAppUrlCampaign(source);
        }

        @Override
        public InAppUrlCampaign[] newArray(int size)
        {
            return new InAppUrlCampaign[size];
        }
    };
    private String url;
    private String title;
    private boolean isAutoDisplay;
    /**
     * Stays empty when the payload has no "inapp_parameters"; it is written to the parcel as a
     * Serializable.
     */
    private HashMap<String, String> customParameters = new HashMap<>();
    private DisplayOption displayOption = new DisplayOption();

    private InAppUrlCampaign()
    {
        // Replaces the plain DisplayOption from the field initializer with the rich default, so
        // every instance from parse starts with that default.
        displayOption = createRichDefaultOption();
    }

    private InAppUrlCampaign(Parcel in)
    {
        super(in);
        // Deserialize InApp Url Campaign
        url = in.readString();
        title = in.readString();
        // The boolean is stored as an int, 1 for true and 0 for false, mirroring writeToParcel.
        isAutoDisplay = (in.readInt() == 1);
        // Unchecked cast: the parcel must hold the HashMap written by writeToParcel at this
        // position.
        customParameters = (HashMap<String, String>) in.readSerializable();
        displayOption = in.readParcelable(DisplayOption.class.getClassLoader());
    }

    /**
     * A null content or one that prints as "{}" returns a campaign with only defaults: no
     * identifier, type, URL or title, auto-display false and the rich default option. Otherwise
     * "inapp_content_url" and "inapp_content_title" are required and getString throws
     * JSONException to the caller if either is missing.
     */
    public static InAppUrlCampaign parse(String identifier, JSONObject content) throws JSONException
    {
        InAppUrlCampaign campaign = new InAppUrlCampaign();
        if (content != null && !content.toString().equals("{}"))
        {
            //Parse identifier
            campaign.setIdentifier(identifier);
            //Parse type
            campaign.setType(CampaignType.IN_APP_URL);
            // Parse parameters
            campaign.setUrl(content.getString("inapp_content_url"));
            campaign.setTitle(content.getString("inapp_content_title"));
            DisplayOption displayOption = DisplayOption.createOption(content);
            // A null from createOption means the payload held no usable option, so the rich
            // default is used instead.
            if (displayOption == null)
            {
                displayOption = createRichDefaultOption();
            }
            campaign.displayOption = displayOption;
            // Auto-display defaults to true when the key has no value; only an explicit false
            // turns it off.
            if (JsonUtils.isValuePresentForKey(content, "inapp_content_auto_display"))
            {

                campaign.setAutoDisplay(content.getBoolean("inapp_content_auto_display"));
            }
            else
            {
                campaign.setAutoDisplay(true);
            }
            campaign.customParameters = parseInAppParams(content);
        }
        return campaign;
    }

    /**
     * Copies each entry of "inapp_parameters" as a string. A key whose value cannot be read is
     * logged and skipped, so the others are still kept. getJSONObject can still throw to parse if
     * the value is not an object.
     */
    private static HashMap<String, String> parseInAppParams(JSONObject content) throws JSONException
    {
        HashMap<String, String> customParams = new HashMap<String, String>();
        if (JsonUtils.isValuePresentForKey(content, "inapp_parameters"))
        {
            JSONObject params = content.getJSONObject("inapp_parameters");
            if (params != null)
            {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext())
                {
                    try
                    {
                        String key = iterator.next();
                        String value = params.getString(key);
                        customParams.put(key, value);
                    }
                    catch (JSONException e)
                    {
                        logger.e("Cannot parse campaign inapp parameters", e);
                    }
                }
            }
        }
        return customParams;
    }

    public String getUrl()
    {
        return url;
    }

    private void setUrl(String url)
    {
        this.url = url;
    }

    public String getTitle()
    {
        return title;
    }

    private void setTitle(String title)
    {
        this.title = title;
    }

    public boolean isAutoDisplay()
    {
        return isAutoDisplay;
    }

    private void setAutoDisplay(boolean isAutoDisplay)
    {
        this.isAutoDisplay = isAutoDisplay;
    }

    public String getIntentTargetHandlerForDisplay(Context context)
    {
        // Appends a fixed suffix to the package name; for a package "com.example.app" this gives
        // "com.example.app.RICH_CAMPAIGN_VIEW".
        return context.getPackageName() + ".RICH_CAMPAIGN_VIEW";
    }

    public String getIntentTargetHandlerForBroadcast(Context context)
    {
        return context.getPackageName() + ".BROADCAST_RICH_CAMPAIGNS_ACTION";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeInt(isAutoDisplay ? 1 : 0);
        dest.writeSerializable(customParameters);
        dest.writeParcelable(displayOption, flags);
    }

    public HashMap<String, String> getCustomParameters()
    {
        return customParameters;
    }

    @NonNull
    @Override
    public FollowMessage createFollowMessage()
    {
        FollowMessage message = super.createFollowMessage();
        message.setUrl(url);
        message.setTitle(title);
        message.setMessageType("url");
        // Always uses the "fullscreen" layout, regardless of displayOption.
        message.setLayout("fullscreen");
        return message;
    }

    /**
     * Applies DisplayOption's no-argument setters for both sizes and for the close button's timing
     * and presence; used by the constructor and as the fallback in parse.
     */
    private static DisplayOption createRichDefaultOption()
    {
        DisplayOption displayOption = new DisplayOption();
        displayOption.setSizeHorizontal();
        displayOption.setSizeVertical();
        displayOption.setCloseButtonAppearTime();
        displayOption.setHasCloseButton();
        return displayOption;
    }

    public DisplayOption getDisplayOption()
    {
        return displayOption;
    }
}
