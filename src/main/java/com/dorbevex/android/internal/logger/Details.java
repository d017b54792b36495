package com.dorbevex.android.internal.logger;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing the 'Details' field of a
 * {@link Log Log}. This field can be a {@link JSONObject JSONObject},
 * an empty JSONObject, or a String.
 */
public final class Details implements Parcelable {
    private static final Ln logger = new Ln(Details.class);
    private final JSONObject details;

    private Details(@NonNull JSONObject details) {
        this.details = details;
    }

    public Details(Parcel parcel) {
        JSONObject detailsTemp;
        try {
            // A parse failure leaves an empty object instead of throwing, so unparcelling always
            // produces a Details.
            detailsTemp = new JSONObject(parcel.readString());
        } catch (JSONException e) {
            detailsTemp = new JSONObject();
        }
        details = detailsTemp;
    }

    /**
     * Creates a Details wrapping the given JSONObject as is.
     */
    public static Details create(JSONObject details) {
        return new Details(details);
    }

    /**
     * Creates a Details with a Map&lt;String, Object>. If the Map is null, an empty JSONObject is set.
     */
    public static Details create(Map<String, Object> details) {
        JSONObject detailsToJson = new JSONObject();
        try {
            // A null map makes this constructor throw NullPointerException, which leaves the empty
            // object created above.
            detailsToJson = new JSONObject(details);
        } catch (NullPointerException npe) {
            logger.e(npe.getLocalizedMessage());
        }
        return new Details(detailsToJson);
    }

    /**
     * Creates a Details by putting as value a String and creating an empty key for it.
     * This is because the Log detail can be a JsonObject or a single String.
     * If the JSONObject has the unique key as an empty String, then it is considered as a String.
     * If the String is null, an empty JSONObject is set.
     */
    public static Details create(String details) {
        JSONObject jsonDetails = new JSONObject();
        try {
            // The empty key marks the single-value form that isAString, toSend and toString look
            // for.
            jsonDetails.put("", details);
        } catch (JSONException jsone) {
            logger.d(jsone.getLocalizedMessage());
        }

        return new Details(jsonDetails);
    }

    /**
     * Creates a Details with a simple value. The value is placed within a JSONObject with an empty key.
     * This happens if the value is a primitive (int, long...) or a boolean
     * This is because the Log detail can be a JsonObject or a single String.
     * If the JSONObject has the unique key as an empty String, then it is considered as a String.
     * If the value is null or cannot be stored, an empty JSONObject is set.
     */
    public static Details create(Object details) {
        JSONObject jsonDetails = new JSONObject();
        try {
            jsonDetails.put("", details);
        } catch (JSONException jsone) {
            // put rejects non-finite numbers such as Double.NaN with a JSONException, and the
            // object then stays empty.
            logger.e("Type invalid : " + details.toString() + "\n Exception thrown : " + jsone.getLocalizedMessage());
        }

        return new Details(jsonDetails);
    }


    /**
     * Creates a Details with an empty JSONObject inside.
     */
    public static Details create() {
        return new Details(new JSONObject());
    }

    /**
     * Returns Details JSONObject
     */
    @NonNull
    public JSONObject getDetails() {
        return details;
    }

    /**
     * Verifies if the size of the JSONObject respects FA size limit and numbers type.
     *
     * @return true if the limits are respected and types are allowed, false otherwise.
     */
    boolean isValid() {
        boolean res = true;

        // First, verifies if the JSONObject respects the FA size limit
        if (charactersLength() > 65535) {
            logger.e("Maximum size limit exceeded. NorleNor SDK limit is 65535 of characters");
            res = false;
        }

        // Then verifies if all values are correctly typed
        Iterator<String> keys = details.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = details.get(key);

                // Verify if the value is of valid type
                boolean valid = isTypeValid(value);
                if (!valid) {
                    String message = "The value : " + value + " associated to the following key "
                            + key
                            + " is not correctly typed\n"
                            + " NorleNor SDK only accepts those types : ";
                    logger.e(message);
                    res = false;
                    // Only top-level values are checked, and checking stops at the first bad one.
                    // A nested JSONObject passes without its contents being inspected.
                    break;
                }

            } catch (JSONException jsone) {
                // Unreadable values are skipped
            }
        }

        return res;
    }

    /**
     * Check if the type is supported
     */
    private boolean isTypeValid(Object value) {
        // JSONArray is absent, so a top-level array value makes the Details invalid even though
        // its length is counted.
        return
                (value instanceof Boolean ||
                        value instanceof Double ||
                        value instanceof Float ||
                        value instanceof Integer ||
                        value instanceof Date ||
                        value instanceof String ||
                        value instanceof Long ||
                        value instanceof JSONObject);
    }

    /**
     * Returns Details JSONObject 's characters length.
     */
    public int charactersLength() {
        return countCharactersLength(details);
    }

    /**
     * Counts number of characters of all values contained in a Details
     *
     * @param object JSONObject, JSONArray or value.
     * @return Number of characters composing the object
     */
    private int countCharactersLength(Object object) {
        int res = 0;
        if (object != null) {

            // JSON Object case
            if (object instanceof JSONObject) {
                JSONObject temp = (JSONObject) object;
                Iterator<String> keys = temp.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        // Nested keys count toward the total just like top-level ones.
                        res += key.length() + countCharactersLength(temp.get(key));
                    } catch (JSONException jsonException) {
                        res += 0;
                    }
                }
            }
            // JSONArray case
            else if (object instanceof JSONArray) {
                JSONArray temp = (JSONArray) object;
                int lengthTemp = temp.length();
                for (int i = 0; i < lengthTemp; i++) {
                    try {
                        Object value = temp.get(i);
                        res += countCharactersLength(value);
                    } catch (JSONException jsone3) {
                        res += 0;
                    }
                }
            }
            // Value case
            else {
                // Values are counted in encoded bytes while keys are counted in chars. With
                // Android's UTF-8 default, "é" adds 2 as a value but 1 as a key. Numbers count
                // their text form, so 3.5 adds 3.
                res = String.valueOf(object).getBytes().length;
            }
        }
        return res;
    }

    /**
     * Returns a string of the JSONObject representation.
     * This is used to serialize a Details for saving it in the database.
     */
    @NonNull
    public String serialize() {
        return details.toString();
    }

    /**
     * Returns an Object. If the JSONObject contains a unique String, its typed object is returned : this can be for
     * example, a String, a Boolean, an Integer,..
     * If the JSONObject contains multiple keys, this is the JSONObject which is returned.
     *
     * @throws JSONException
     */
    @Nullable
    public Object toSend() throws JSONException {
        Object res = null;
        // An empty object yields null rather than "{}".
        if (!"{}".equals(details.toString())) {
            if (isAString()) {
                // The unique String is returned
                res = details.get("");
            } else {
                // The JSONObject is returned
                res = details;
            }
        }

        return res;
    }

    /**
     * Returns true if the JSONObject contains a single key-value which is an empty String.
     */
    @VisibleForTesting
    boolean isAString() {
        boolean isString;
        // The length of the JSONObject must be 1 and needs this unique key to be an empty string
        if (details.length() != 1) {
            isString = false;
        } else {
            Iterator<String> keys = details.keys();
            String next = keys.next();
            isString = next.isEmpty();
        }

        return isString;
    }

    /**
     * Returns a String which is either a String representation, or the JSONObject representation.
     */
    @Override
    public String toString() {
        if (isAString()) {
            // optString turns a non-string single value into text.
            return details.optString("");
        } else {
            return details.toString();
        }
    }

    /**
     * Creates a Details with a serialized string version of JSONObject
     *
     * @param databaseObject
     */
    @NonNull
    static Details unserialize(String databaseObject) {
        JSONObject jsonDetail = null;
        try {
            jsonDetail = new JSONObject(databaseObject);
        } catch (JSONException jsone) {
            logger.w("Problem with unserializing the Details string : " + databaseObject);
            // A malformed stored string gives an empty Details instead of failing the load.
            jsonDetail = new JSONObject();
        }
        return new Details(jsonDetail);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay the exact inverse of the Parcel constructor, which parses this string back.
        dest.writeString(details.toString());
    }

    public static final Creator CREATOR = new Creator() {
        public Details createFromParcel(Parcel in) {
            return new Details(in);
        }

        public Details[] newArray(int size) {
            return new Details[size];
        }
    };

}
