/*
 * Keeps a small record per transaction id in a private SharedPreferences file: a JSON string
 * holding the auth method code, a strike count and optionally a flow name.
 * setAuthMethodForTransaction creates or replaces the record, while the flow setter and the strike
 * counter only edit a record that already exists, so it must run first. The getters parse the same
 * string and return null or a default when the entry is missing or cannot be read. One
 * process-wide instance, reached through getInstance, serves all callers.
 */
package com.ca.mobile3ds.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransAuthMethod {

    /**
     * The int codes 1 to 4 come from getAuthMethod; setAuthMethodForTransaction takes such a code
     * as a plain int and stores it unchanged.
     */
    public static enum TransAuthEnum {

        NONE(1),
        PIN_AUTH_METHOD(2),
        BIOMETRIC_AUTH_METHOD(3),
        FALLBACK_PIN_AUTH_METHOD(4);

        private int authMethod;

        TransAuthEnum(int authMethod) {
            this.authMethod = authMethod;
        }

        public int getAuthMethod() {
            return this.authMethod;
        }
    }

    private static TransAuthMethod instance;
    private Context mContext;
    /**
     * Log tag for every message from this class.
     */
    private static String TAG = "AUTHMETHOD_CACHE";

    private TransAuthMethod(Context context) {
        mContext = context;
    }

    /**
     * Singleton: only the application Context of the first call is kept, and contexts passed later
     * are ignored.
     */
    public static synchronized TransAuthMethod getInstance(Context context) {
        if (instance == null) {
            // Keeping the application Context rather than the caller's avoids holding on to a
            // shorter-lived Context such as an Activity.
            instance = new TransAuthMethod(context.getApplicationContext());

        }
        return instance;
    }

    /**
     * Logs each stored entry as key--->value at debug level; setAuthMethodForTransaction, the
     * strike counter and the remover call it after writing.
     */
    private void printAuthMethodDetails() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                JSONObjectsConstants.AUTH_METHOD_PREFERENCES_KEY, Context.MODE_PRIVATE);
        Map<String, ?> authMethodMap = prefs.getAll();
        if (authMethodMap != null) {
            for (String key : authMethodMap.keySet()) {
                Logger.d(TAG, key + "--->" + authMethodMap.get(key));
            }
        } else {
            Logger.d(TAG, "EMPTY authmethod cache");
        }
    }

    /**
     * Builds a fresh JSON record and overwrites any entry with the same id, so an auth_flow set
     * earlier is lost. For example, ("t1", 2, 0) stores {"nStrikes":0,"transAuthMethod":2}; commit
     * writes the change synchronously.
     */
    public void setAuthMethodForTransaction(String transactionId, int authMethod
            , int nStrikes) {
        //Add it to shared preferences
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put(JSONObjectsConstants.N_STRIKES_KEY, nStrikes);
            jsonObj.put(JSONObjectsConstants.TRANS_AUTH_METHOD_KEY, authMethod);
            SharedPreferences prefs = mContext.getSharedPreferences(
                    JSONObjectsConstants.AUTH_METHOD_PREFERENCES_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(transactionId, jsonObj.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(TAG, M3DSConstants.ERROR_SDK_INTERNAL
                            + " :: Exception during JSON conversion ",
                    new Throwable().getStackTrace()[0].getLineNumber());
        }
        printAuthMethodDetails();
    }

    /**
     * Returns the stored method code as text, since JSONObject.getString turns the int 2 into "2";
     * an empty value gives "NONE", the enum's name rather than its code. A missing entry gives
     * null, and a record without the key throws JSONException, which is logged before null is
     * returned.
     */
    public String getAuthMethodForTransaction(String transactionId) {
        //Check in shared preferences
        SharedPreferences prefs = mContext.getSharedPreferences(
                JSONObjectsConstants.AUTH_METHOD_PREFERENCES_KEY, Context.MODE_PRIVATE);
        String authMethodInfoJsonStr = prefs.getString(transactionId, null);
        if (!TextUtils.isEmpty(authMethodInfoJsonStr)) {
            try {
                JSONObject authMethodJsonObj = new JSONObject(authMethodInfoJsonStr);
                if (!TextUtils.isEmpty(
                        authMethodJsonObj.getString(JSONObjectsConstants.TRANS_AUTH_METHOD_KEY))) {
                    return authMethodJsonObj.getString(
                            JSONObjectsConstants.TRANS_AUTH_METHOD_KEY);
                } else {
                    return TransAuthEnum.NONE.name();
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                Logger.e(TAG, M3DSConstants.ERROR_SDK_INTERNAL
                                + " :: Exception during JSON conversion ",
                        new Throwable().getStackTrace()[0].getLineNumber());
            }
        }
        return null;
    }


    /**
     * Returns the strike count as text, e.g. "0" right after the record above is created. It
     * returns null when the entry or its nStrikes field is missing or empty.
     */
    public String getNStrikesForTransaction(String transactionId) {
        //Check in shared preferences
        SharedPreferences prefs = mContext.getSharedPreferences(
                JSONObjectsConstants.AUTH_METHOD_PREFERENCES_KEY, Context.MODE_PRIVATE);
        String authMethodInfoJsonStr = prefs.getString(transactionId, null);
        if (!TextUtils.isEmpty(authMethodInfoJsonStr)) {
            try {
                JSONObject authMethodJsonObj = new JSONObject(authMethodInfoJsonStr);
                if (!TextUtils.isEmpty(
                        authMethodJsonObj.getString(JSONObjectsConstants.N_STRIKES_KEY))) {
                    return authMethodJsonObj.getString(
                            JSONObjectsConstants.N_STRIKES_KEY);
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                Logger.e(TAG, M3DSConstants.ERROR_SDK_INTERNAL
                                + " :: Exception during JSON conversion ",
                        new Throwable().getStackTrace()[0].getLineNumber());
            }
        }
        return null;
    }


    /**
     * Falls back to FLOW_NONE when the entry is missing, when its value is empty and when parsing
     * fails.
     */
    public String getFlowForTransaction(String transactionId) {
        //Check in shared preferences
        SharedPreferences prefs = mContext.getSharedPreferences(
                JSONObjectsConstants.AUTH_METHOD_PREFERENCES_KEY, Context.MODE_PRIVATE);
        String flowStr = prefs.getString(transactionId, null);
        String flow = JSONObjectsConstants.FLOW_NONE;
        if (!TextUtils.isEmpty(flowStr)) {
            try {
                JSONObject flowStrObj = new JSONObject(flowStr);
                // has() is checked first because getString would throw on a missing key, and
                // records written only by setAuthMethodForTransaction have no auth_flow.
                if ((flowStrObj.has(JSONObjectsConstants.AUTHFLOW_KEY)) && (!TextUtils
                        .isEmpty(flowStrObj.getString(JSONObjectsConstants.AUTHFLOW_KEY)))) {
                    flow = flowStrObj.getString(JSONObjectsConstants.AUTHFLOW_KEY);
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                Logger.e(TAG, M3DSConstants.ERROR_SDK_INTERNAL
                                + " :: Exception during JSON conversion ",
                        new Throwable().getStackTrace()[0].getLineNumber());
            }
        }
        return flow;
    }

    /**
     * Adds or replaces auth_flow inside an existing record; with no entry for the id nothing is
     * written, so setAuthMethodForTransaction must be called first.
     */
    public void setFlowForTransaction(String transactionId, String flow) {
        //Check in shared preferences
        SharedPreferences prefs = mContext.getSharedPreferences(
                JSONObjectsConstants.AUTH_METHOD_PREFERENCES_KEY, Context.MODE_PRIVATE);
        String authMethodInfoJsonStr = prefs.getString(transactionId, null);
        if (!TextUtils.isEmpty(authMethodInfoJsonStr)) {
            try {
                JSONObject authMethodJsonObj = new JSONObject(authMethodInfoJsonStr);
                authMethodJsonObj.put(JSONObjectsConstants.AUTHFLOW_KEY, flow);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(transactionId, authMethodJsonObj.toString());
                editor.commit();
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                Logger.e(TAG, M3DSConstants.ERROR_SDK_INTERNAL
                                + " :: Exception during JSON conversion ",
                        new Throwable().getStackTrace()[0].getLineNumber());
            }
        }
    }

    /**
     * Reads the count, adds one and writes the whole record back, leaving the other fields in
     * place; e.g. nStrikes 0 becomes 1. With no entry, or no nStrikes field, nothing is written.
     */
    public void increaseNStrikesAuthMethodForTransaction(String transactionId) {
        //Check in shared preferences
        SharedPreferences prefs = mContext.getSharedPreferences(
                JSONObjectsConstants.AUTH_METHOD_PREFERENCES_KEY, Context.MODE_PRIVATE);
        String authMethodInfoJsonStr = prefs.getString(transactionId, null);

        if (!TextUtils.isEmpty(authMethodInfoJsonStr)) {
            try {
                JSONObject authMethodJsonObj = new JSONObject(authMethodInfoJsonStr);
                if (!TextUtils.isEmpty(
                        authMethodJsonObj.getString(JSONObjectsConstants.N_STRIKES_KEY))) {
                    // getString yields the stored number as text, so parseInt turns "0" back into
                    // 0.
                    int nStrikes = Integer.parseInt(
                            authMethodJsonObj.getString(JSONObjectsConstants.N_STRIKES_KEY));
                    authMethodJsonObj.put(JSONObjectsConstants.N_STRIKES_KEY, (nStrikes + 1));
                    //Replace earlier value
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(transactionId, authMethodJsonObj.toString());
                    editor.commit();
                }
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                Logger.e(TAG, M3DSConstants.ERROR_SDK_INTERNAL
                                + " :: Exception during JSON conversion ",
                        new Throwable().getStackTrace()[0].getLineNumber());
            }
        }
        printAuthMethodDetails();
    }


    /**
     * Deletes the entry, so afterwards the getters return null, or FLOW_NONE for the flow;
     * removing an unknown id changes nothing.
     */
    public void removeAuthMethodForTransaction(String transactionId) {
        //Remove from shared preferences
        SharedPreferences prefs = mContext.getSharedPreferences(
                JSONObjectsConstants.AUTH_METHOD_PREFERENCES_KEY, Context.MODE_PRIVATE);
        prefs.edit().remove(transactionId).commit();
        Logger.d(TAG, "Removing transaction with ID: " + transactionId);
        printAuthMethodDetails();
    }
}
