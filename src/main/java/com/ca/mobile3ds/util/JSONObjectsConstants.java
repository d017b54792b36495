/*
 * Gathers the JSON key names, status words and small fixed values that are exchanged as plain
 * strings and ints. The exact text of each key matters because it must match what was written, for
 * example in the per-transaction records that TransAuthMethod stores and reads back.
 */
package com.ca.mobile3ds.util;

public class JSONObjectsConstants {

    public static final String ACCOUNT_TYPE = "account_type";
    public static final String ACCOUNT_ID = "account_id";
    public static final String CREDENTIAL_TYPE = "credential_type";
    public static final String USER_CREDENTIAL = "user_credential";
    public static final String DEVICE_CREDENTIAL = "device_credential";
    public static final String AUTHENTICATION_TYPE = "authentication_type";
    public static final String DISPLAY_NAME = "display_name";
    public static final String TRANSACTION_REF_ID = "transaction_ref_id";
    public static final String DATA = "requestJson";
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String STATUS = "status";
    public static final String NO_PENDING_TRANSACTION = "no_pending_transactions";
    /**
     * EXIT and ENTRY begin with a space, so appending one to a name such as "save" gives "save
     * Entry".
     */
    public static final String EXIT = " Exit";
    public static final String ENTRY = " Entry";
    public static final String SIGNING_DATA = "signing_data";
    public static final String USER_ACCOUNTS = "user_accounts";
    public static final String SERVER_URL = "server_url";
    public static final String AUTO_ENROLL_ID = "auto_enroll_id";
    public static final String PASSWORD = "password";
    public static final String ACTIVATION_CODE = "activation_code";
    public static final String REQUESTOR_APP_URL = "requestor_app_url";
    public static final String ACTIVATION_PARAMS = "activation_params";
    public static final String ORG_NAME = "org_name";
    public static final String PROFILE_NAME = "profile_name";
    public static final String USER_CRED_PROFILE = "user_profile_name";
    public static final String DEVICE_CRED_PROFILE = "device_profile_name";
    public static final String DEVICE_PARAMS = "device_params";
    public static final String ATTEMPT_AGAIN = "attempt_again";
    public static final String ADDITIONAL_INPUT = "additional_input";
    public static final String SA_TRANSACTION_ID = "sa_transaction_id";
    public static final String TRANSACTION_MESSAGE = "transaction_message";
    public static final String MASTER_ACCOUNT = "master_account";
    public static final String MASTER_ACCOUNT_PASSWORD = "master_account_password";
    public static final String ERROR = "error";
    public static final String AUTH_METHOD = "auth_method";
    /**
     * TRANS_AUTH_METHOD_KEY, AUTHFLOW_KEY and N_STRIKES_KEY name fields inside the JSON record
     * that TransAuthMethod keeps per transaction. Renaming any of them would leave records already
     * stored unreadable by the getters there.
     */
    public static final String TRANS_AUTH_METHOD_KEY = "transAuthMethod";
    public static final String AUTHFLOW_KEY = "auth_flow";
    public static final String AUTH_NSTRIKES = "auth_nstrikes";
    /**
     * FINGER_PIN_LENGTH and DEVICE_PIN_LENGTH are both six; passed to RandomUtil.getRandomPin, six
     * yields a string of six decimal digits.
     */
    public static final int FINGER_PIN_LENGTH = 6;
    public static final int DEVICE_PIN_LENGTH = 6;
    public static final String ACCOUNT_IDS = "account_ids";
    /**
     * Name of the SharedPreferences file in which TransAuthMethod stores those records, one entry
     * per transaction id.
     */
    public static final String AUTH_METHOD_PREFERENCES_KEY = "auth_method_preference";
    public static final String N_STRIKES_KEY = "nStrikes";
    public static final int N_STRIKES_VALUE = 0;
    public static final String ERROR_MESSAGE = "error_message";
    public static final String ERROR_CODE = "error_code";
    public static final String MASTER_ACCOUNT_REQUIRED = "master_account_required";
    public static final String SAVE_ACCT_FAILURE = "SAVE_ACCT_FAILURE";
    /**
     * Credential types are strings, not ints, so "1".equals(1) is false and a caller must compare
     * against the string form.
     */
    public static final String USER_CREDENTIAL_TYPE = "1";
    public static final String DEVICE_CREDENTIAL_TYPE = "0";
    public static final String CHARSET_NAME = "UTF-8";

    /**
     * FLOW_NONE is the value getFlowForTransaction returns when a record has no usable flow.
     */
    public static final String FLOW_NONE = "flow_none";
    public static final String FLOW_AUTOENROLL = "flow_autoenroll";
}
