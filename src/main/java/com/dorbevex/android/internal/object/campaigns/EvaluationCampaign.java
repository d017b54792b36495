/*
 * Represents an evaluation campaign as thirteen display strings: a general group, a "neg" group
 * and a "pos" group that also carries a rate label and a rate URL. Instances come from one of two
 * places. One is parse, which reads each string from a JSON object under a fixed snake_case key.
 * The other is the Parcel constructor, which reads the strings back in the order writeToParcel
 * wrote them, after the base Campaign fields. Setters are private, so after construction the
 * values can only be read. createFollowMessage turns the campaign into an inbox message using only
 * the global title and contents.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationCampaign extends Campaign
{
    /**
     * Used only by get, to report a key that could not be read, so a malformed payload leaves a
     * log trace instead of failing the whole parse.
     */
    private static final Ln logger = new Ln(EvaluationCampaign.class);
    /**
     * Each of the thirteen strings below is null after the no-arg constructor and non-null after
     * parse, since get never returns null.
     */
    private String globalTitle;
    private String globalContents;
    private String globalPos;
    private String globalNeg;
    private String globalDismiss;
    private String negTitle;
    private String negContents;
    private String negDismiss;
    private String posTitle;
    private String posContents;
    private String posRate;
    private String posDismiss;
    private String posRateUrl;

    /**
     * Leaves every field null; parse fills them in and the parcel constructor reads them.
     */
    public EvaluationCampaign()
    {
    }

    public EvaluationCampaign(Parcel in)
    {
        // The base Campaign fields come first in the parcel, so this super call must run before
        // any read here, exactly as writeToParcel writes them first.
        super(in);

        // Read evaluation campaign parcelable object
        globalTitle = in.readString();
        globalContents = in.readString();
        globalPos = in.readString();
        globalNeg = in.readString();
        globalDismiss = in.readString();
        negTitle = in.readString();
        negContents = in.readString();
        negDismiss = in.readString();
        posTitle = in.readString();
        posContents = in.readString();
        posRate = in.readString();
        posDismiss = in.readString();
        // The thirteen reads must keep the same count and order as the writes in writeToParcel; a
        // reordered pair would silently swap two strings rather than fail.
        posRateUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes the base fields ahead of the subclass strings, matching the read order in the
        // parcel constructor.
        super.writeToParcel(dest, flags);

        // Write evaluation campaign parcelable object
        dest.writeString(globalTitle);
        dest.writeString(globalContents);
        dest.writeString(globalPos);
        dest.writeString(globalNeg);
        dest.writeString(globalDismiss);
        dest.writeString(negTitle);
        dest.writeString(negContents);
        dest.writeString(negDismiss);
        dest.writeString(posTitle);
        dest.writeString(posContents);
        dest.writeString(posRate);
        dest.writeString(posDismiss);
        dest.writeString(posRateUrl);
    }

    /**
     * Lets Android rebuild the object from a parcel by delegating to the Parcel constructor.
     */
    public static final Parcelable.Creator<EvaluationCampaign> CREATOR = new Parcelable.Creator<EvaluationCampaign>()
    {
        @Override
        public EvaluationCampaign createFromParcel(Parcel source)
        {
            return new EvaluationCampaign(source);
        }

        @Override
        public EvaluationCampaign[] newArray(int size)
        {
            return new EvaluationCampaign[size];
        }
    };

    /**
     * Builds a campaign from JSON with type EVALUATION and the given identifier. Every key is read
     * independently through get, so a missing "pos_rate_url" logs an error and leaves only that
     * field empty while the other twelve are still set.
     */
    public static EvaluationCampaign parse(String identifier, JSONObject jsonObject)
    {
        EvaluationCampaign evaluationCampaign = new EvaluationCampaign();

        // Set type
        evaluationCampaign.setType(CampaignType.EVALUATION);

        // Set identifier
        evaluationCampaign.setIdentifier(identifier);

        // Parse all parameters
        evaluationCampaign.setGlobalTitle(get(jsonObject, "global_title"));
        evaluationCampaign.setGlobalContents(get(jsonObject, "global_contents"));
        evaluationCampaign.setGlobalPos(get(jsonObject, "global_pos"));
        evaluationCampaign.setGlobalNeg(get(jsonObject, "global_neg"));
        evaluationCampaign.setGlobalDismiss(get(jsonObject, "global_dismiss"));
        evaluationCampaign.setNegTitle(get(jsonObject, "neg_title"));
        evaluationCampaign.setNegContents(get(jsonObject, "neg_contents"));
        evaluationCampaign.setNegDismiss(get(jsonObject, "neg_dismiss"));
        evaluationCampaign.setPosTitle(get(jsonObject, "pos_title"));
        evaluationCampaign.setPosContents(get(jsonObject, "pos_contents"));
        evaluationCampaign.setPosRate(get(jsonObject, "pos_rate"));
        evaluationCampaign.setPosDismiss(get(jsonObject, "pos_dismiss"));
        evaluationCampaign.setPosRateUrl(get(jsonObject, "pos_rate_url"));

        // Return built object
        return evaluationCampaign;
    }

    /**
     * Returns the string under key, or the initial empty value when JSONObject.getString throws,
     * so callers never see null or an exception. For example, a payload without "neg_title" yields
     * "" for that key.
     */
    private static String get(JSONObject jsonObject, String key)
    {
        String value = "";
        try
        {
            value = jsonObject.getString(key);
        }
        catch (JSONException e)
        {
            // The exception is logged and swallowed on purpose so one bad key does not abort the
            // whole campaign.
            logger.e("Cannot parse key : " + key, e);
        }
        return value;
    }

    public String getGlobalTitle()
    {
        return globalTitle;
    }

    /**
     * All setters are private: only parse assigns fields after construction, keeping instances
     * read-only to other code.
     */
    private void setGlobalTitle(String globalTitle)
    {
        this.globalTitle = globalTitle;
    }

    public String getGlobalContents()
    {
        return globalContents;
    }

    private void setGlobalContents(String globalContents)
    {
        this.globalContents = globalContents;
    }

    public String getGlobalPos()
    {
        return globalPos;
    }

    private void setGlobalPos(String globalPos)
    {
        this.globalPos = globalPos;
    }

    public String getGlobalNeg()
    {
        return globalNeg;
    }

    private void setGlobalNeg(String globalNeg)
    {
        this.globalNeg = globalNeg;
    }

    public String getGlobalDismiss()
    {
        return globalDismiss;
    }

    private void setGlobalDismiss(String globalDismiss)
    {
        this.globalDismiss = globalDismiss;
    }

    public String getNegTitle()
    {
        return negTitle;
    }

    private void setNegTitle(String negTitle)
    {
        this.negTitle = negTitle;
    }

    public String getNegContents()
    {
        return negContents;
    }

    private void setNegContents(String negContents)
    {
        this.negContents = negContents;
    }

    public String getNegDismiss()
    {
        return negDismiss;
    }

    private void setNegDismiss(String negDismiss)
    {
        this.negDismiss = negDismiss;
    }

    public String getPosTitle()
    {
        return posTitle;
    }

    private void setPosTitle(String posTitle)
    {
        this.posTitle = posTitle;
    }

    public String getPosContents()
    {
        return posContents;
    }

    private void setPosContents(String posContents)
    {
        this.posContents = posContents;
    }

    public String getPosRate()
    {
        return posRate;
    }

    private void setPosRate(String posRate)
    {
        this.posRate = posRate;
    }

    public String getPosDismiss()
    {
        return posDismiss;
    }

    private void setPosDismiss(String posDismiss)
    {
        this.posDismiss = posDismiss;
    }

    public String getPosRateUrl()
    {
        return posRateUrl;
    }

    private void setPosRateUrl(String posRateUrl)
    {
        this.posRateUrl = posRateUrl;
    }

    /**
     * Starts from the base message and overrides body, title, type and layout. Only the global
     * title and contents are carried over; the neg and pos strings and the rate URL are not put on
     * the message.
     */
    @NonNull
    @Override
    public FollowMessage createFollowMessage()
    {
        FollowMessage message = super.createFollowMessage();
        message.setBody(globalContents);
        message.setTitle(globalTitle);
        // The fixed type "evaluation" and layout "popup" mark this message kind for whatever reads
        // the inbox message.
        message.setMessageType("evaluation");
        message.setLayout("popup");
        return message;
    }
}
