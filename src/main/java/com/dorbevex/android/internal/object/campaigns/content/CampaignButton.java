/*
 * Builds campaign buttons from JSON, carries them across Android parcels and runs a button's
 * action when it is pressed. parseList and parse read each button's identifier, text, action,
 * optional url, section and string parameters, and parse also stores the MessageHandler that
 * doAction later calls. writeToParcel and the Parcel constructor must keep the same field order.
 * The handler is not part of the parcel, so a restored button needs setMessageHandler before
 * doAction runs a PARAMETERS action.
 */
package com.dorbevex.android.internal.object.campaigns.content;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.FAWebView;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignButton implements Parcelable {
    /**
     * parse only produces URL, PARAMETERS or POSITIVE (see setAction); NEGATIVE and RATE_APP can
     * only arrive by name through a parcel.
     */
    public enum Action {
        NEGATIVE, POSITIVE, URL, RATE_APP, PARAMETERS
    }

    private static final Ln logger = new Ln(CampaignButton.class);

    private String identifier;
    private String text;
    private String url;
    private String section;

    private MessageHandler messageHandler;
    /**
     * Starts empty so parse can add entries directly; the Parcel constructor replaces it with the
     * deserialized map.
     */
    private HashMap<String, String> parameters = new HashMap<>();

    private Action action;

    protected CampaignButton() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; messageHandler is not restored
     * and stays null.
     */
    protected CampaignButton(Parcel in) {
        identifier = in.readString();
        text = in.readString();
        url = in.readString();
        section = in.readString();
        parameters = (HashMap<String, String>) in.readSerializable();
        action = Action.valueOf(in.readString());
    }

    /**
     * Parses the elements in order; an element that throws JSONException is logged and skipped, so
     * the list can be shorter than the array, and an empty array gives an empty list.
     */
    public static List<CampaignButton> parseList(JSONArray array, MessageHandler messageHandler) {
        List<CampaignButton> buttons = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject object = array.getJSONObject(i);
                buttons.add(parse(object, messageHandler));
            } catch (JSONException e) {
                logger.e("Couldn't parse the button.");
            }
        }
        return buttons;
    }

    /**
     * identifier, text and action are required: getString throws JSONException when any is
     * missing, and parseList then skips that button.
     */
    public static CampaignButton parse(JSONObject object, MessageHandler messageHandler) throws JSONException {
        CampaignButton button = new CampaignButton();
        button.identifier = object.getString("identifier");
        button.text = object.getString("text");
        button.setAction(object.getString("action"));
        button.messageHandler = messageHandler;
        if (object.has("url")) {
            button.url = object.getString("url");
        }
        if (JsonUtils.isValuePresentForKey(object, "section")) {
            // section is read as an integer and kept as its decimal string, e.g. 3 becomes "3".
            button.section = String.valueOf(object.getInt("section"));
        }
        if (JsonUtils.isValuePresentForKey(object, "parameters")) {
            JSONObject paramsJson = object.getJSONObject("parameters");
            for (Iterator<String> iterator = paramsJson.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                // Keys whose value JsonUtils does not report as present are left out of the map.
                if (JsonUtils.isValuePresentForKey(paramsJson, key)) {
                    button.parameters.put(key, paramsJson.getString(key));
                }
            }
        }

        return button;
    }

    /**
     * Serialises the button back to a JSON string; url and section appear only when they are set.
     */
    public String jsonRepresentation() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("identifier", identifier);
        jsonObject.put("text", text);
        jsonObject.put("action", action);
        if (url != null) {
            jsonObject.put("url", url);
        }
        if (section != null) {
            jsonObject.put("section", section);
        }
        JSONArray parametersJsonArray = new JSONArray();
        JSONObject parametersJsonObject = new JSONObject();
        for (String key : parameters.keySet()) {
            parametersJsonObject.put(key, parameters.get(key));
        }
        // parameters is written as an array holding one object with every map entry, so an empty
        // map yields [{}].
        parametersJsonArray.put(parametersJsonObject);
        jsonObject.put("parameters", parametersJsonArray);
        return jsonObject.toString();
    }

    public boolean isPositive() {
        return action == Action.POSITIVE;
    }

    public boolean isNegative() {
        return action == Action.NEGATIVE;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getSection() {
        return section;
    }

    /**
     * Returns the button's own map, so changes made by a caller alter this button.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Case-insensitive mapping: "url" gives URL, "parameters" gives PARAMETERS, and every other
     * string, e.g. "close", gives POSITIVE.
     */
    private void setAction(String action) {
        if ("url".equalsIgnoreCase(action)) {
            this.action = Action.URL;
        } else if ("parameters".equalsIgnoreCase(action)) {
            this.action = Action.PARAMETERS;
        } else {
            this.action = Action.POSITIVE;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(text);
        dest.writeString(url);
        dest.writeString(section);
        dest.writeSerializable(parameters);
        if (action != null) {
            dest.writeString(action.toString());
        }
    }

    public static final Creator<CampaignButton> CREATOR = new Creator<CampaignButton>() {
        @Override
        public CampaignButton createFromParcel(Parcel in) {
            return new CampaignButton(in);
        }

        @Override
        public CampaignButton[] newArray(int size) {
            return new CampaignButton[size];
        }
    };

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    /**
     * Returns whether a screen was opened. URL opens url in a new activity and RATE_APP opens the
     * app's store page, each returning FAWebView's result. PARAMETERS passes text and parameters
     * to the message handler and leaves the result false. POSITIVE and NEGATIVE do nothing here
     * and also return false.
     */
    public boolean doAction(Context context) {
        boolean success = false;
        switch (action) {
            case URL:
                success = FAWebView.openUrlInNewActivity(context, url);
                break;
            case RATE_APP:
                success = FAWebView.openAppPageInPlayStore(context);
                break;
            case PARAMETERS:
                messageHandler.onInAppMessageClicked(context, text, parameters);
                break;
        }

        return success;
    }
}
