package com.ca.mobile3ds;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.quateren.aotp.lib.Account;
import com.ca.mobile3ds.aotp.AOTPHelper;
import com.ca.mobile3ds.aotp.Mobile3DSAccount;
import com.ca.mobile3ds.aotp.Mobile3DSDBStore;
import com.ca.mobile3ds.aotp.OTPLib;
import com.ca.mobile3ds.authentication.biometric.fingerprint.CryptoUtil;
import com.ca.mobile3ds.authentication.biometric.fingerprint.FingerPinDataBase;
import com.ca.mobile3ds.authentication.biometric.fingerprint.FingerPrintKeyManager;
import com.ca.mobile3ds.authentication.biometric.fingerprint.FingerPrintUtil;
import com.ca.mobile3ds.beans.AccountActivationDetails;
import com.ca.mobile3ds.beans.AccountActivationRequest;
import com.ca.mobile3ds.beans.AccountActivationResponse;
import com.ca.mobile3ds.beans.AccountActivationResponseDetails;
import com.ca.mobile3ds.beans.AccountDeletionResponse;
import com.ca.mobile3ds.beans.AccountDetails;
import com.ca.mobile3ds.beans.AccountsActivationDetails;
import com.ca.mobile3ds.beans.ActivationAcknowledgementResponse;
import com.ca.mobile3ds.beans.ActivationResponse;
import com.ca.mobile3ds.beans.ActivationResponseCache;
import com.ca.mobile3ds.beans.Authentication;
import com.ca.mobile3ds.beans.AuthenticationResponse;
import com.ca.mobile3ds.beans.AuthenticationType;
import com.ca.mobile3ds.beans.AuthenticationTypeStatus;
import com.ca.mobile3ds.beans.AutoEnrollmentCache;
import com.ca.mobile3ds.beans.AutoEnrollmentResponse;
import com.ca.mobile3ds.beans.CancelTransactionResponse;
import com.ca.mobile3ds.beans.ChangePinResponse;
import com.ca.mobile3ds.beans.DeviceParams;
import com.ca.mobile3ds.beans.Mobile3DSRequestHelper;
import com.ca.mobile3ds.beans.OTPResponse;
import com.ca.mobile3ds.beans.ProfileInfo;
import com.ca.mobile3ds.beans.SSLPinningConfigResponse;
import com.ca.mobile3ds.beans.TransactionDetailsResponse;
import com.ca.mobile3ds.beans.UpdateAuthenticationResponse;
import com.ca.mobile3ds.beans.VerifyPinResponse;
import com.ca.mobile3ds.rootdetection.CAAndroidTools;
import com.ca.mobile3ds.services.NetworkService;
import com.ca.mobile3ds.util.DevicePinDataBase;
import com.ca.mobile3ds.util.Logger;
import com.ca.mobile3ds.util.Mobile3DSException;
import com.ca.mobile3ds.util.RandomUtil;
import com.ca.mobile3ds.util.SSLPinningConfigs;
import com.ca.mobile3ds.util.ServerConnection;
import com.ca.mobile3ds.util.TransAuthMethod;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationHandler
{

    private static final String INTIALIZE_CONTEXT_TAG = "INTIALIZECONTEXT";
    /**
     * Path suffixes are joined to a stored or given server URL by plain string concatenation with
     * no separator added, so the URL and suffix must together form the endpoint. Each constant is
     * used by exactly one kind of request in this class.
     */
    private static final String GET_TRANSACTION_URI = "/get-txn";
    private static final String CANCEL_TRANSACTION_URI = "/cancel-txn";
    private static final String AUTHENTICATE_TRANSACTION_URI = "/authenticate-txn";
    private static final String ACTIVATION_URI = "/activate-account";
    private static final String VERIFY_ACCOUNT = "/verify-account";
    private static final String DELETE_ACCOUNT_URI = "/delete-account";
    private static final String ACKNOWLEDGEMENT_URI = "/acknowledge-activation";
    private static final String LINKED_ACCOUNT_ACTIVATION_URI = "/activate-linked-accounts";
    private static final String LINKED_ACCOUNT_ACK_URI = "/acknowledge-linked-activation";
    private static final String AUTO_ENROLL_ACCOUNT_URI = "/auto-enroll-account";
    private static final String UNENROLL_ALL_ACCOUNTS_URI = "/unenroll-accounts";

    /**
     * Activity context kept for network checks, TransAuthMethod lookups, device PIN and
     * fingerprint storage, and for response parsers that take a context.
     */
    private Context context;
    /**
     * Scratch value overwritten by each authenticate, cancel and auto-enroll call with the auth
     * method recorded for the current transaction in TransAuthMethod; it is then sent in that
     * call's request.
     */
    private String authTypeMethod;
    /**
     * Strike count read from TransAuthMethod for the current transaction just before a request is
     * built, so the request carries the value after any increment made in the same call.
     */
    private String nStrikes;

    /**
     * This static variable holds the key values of the current transaction.
     */
    private static Map<String, String> tmKeyPairs;

    /**
     * Set by the linked-account verifyActivation and read by setPin(pin), which clears it only
     * when it completes. Early error returns in setPin(pin) leave it in place, so a retry works on
     * the same activation.
     */
    private static ActivationResponseCache activationResponseCache;
    /**
     * Created by verifyPin(pin, txn, autoEnrollId). verifyUserPin adds the OTP it generated, a
     * successful verification adds the PIN, and autoEnrollAccount reads all three before it clears
     * the cache.
     */
    private static AutoEnrollmentCache autoEnrollmentCache;

    /**
     * This static variable holds the pending account activation response.
     */
    private static AccountActivationResponse accountActivationResponse;

    /**
     * This static variable holds the activation code of the pending activation, used when the PIN is set.
     */
    private static String actCode;

    /**
     * This method is used to initialise SDK lib to do sdk action(s). It initialises the Device params.
     *
     * @param context Activity context.
     * @param fcmtoken Registration token provided by Firebase Cloud Messaging (FCM).
     * @param deviceNickName Nickname of the device.
     */
    public static void initSALib(final Context context, final String fcmtoken, final String deviceNickName)
    {
        // The timer starts before validation, so the logged duration covers the argument checks as
        // well as device-parameter setup.
        long startTime = System.nanoTime();
        Logger.d("initSALib", " Entry");

        // The token is rejected when it is null or only whitespace, while the nickname check below
        // rejects only null or empty, so a nickname made of spaces passes.
        if (fcmtoken == null || fcmtoken.trim().length() == 0)
        {
            throw new IllegalArgumentException("Mobile Auth: Invalid FCM Registration ID supplied as argument");
        }

        if (deviceNickName == null || deviceNickName.isEmpty())
        {
            throw new IllegalArgumentException("Strong Auth: Invalid Device Nickname supplied as argument");
        }

        // Only an Activity passes, the same rule the constructor applies, so Application or
        // Service contexts are refused before any state is set.
        if (!(context instanceof Activity))
        {
            throw new IllegalArgumentException("Mobile Auth: Invalid Activity context supplied as argument");
        }
        // The context is registered with DeviceParams before the device parameters are built from
        // the token and nickname.
        try
        {
            DeviceParams.initContext(context);
            DeviceParams.initDeviceParams(fcmtoken, deviceNickName);
        }
        catch (Mobile3DSException e) // NOSONAR
        {
            // The exception is logged and swallowed, so initSALib returns normally even when the
            // device parameters could not be set up. Methods that call
            // DeviceParams.isDeviceParamInitialized are where such a state can be reported.
            Logger.d("SA SDK Init Error", e.getMessage());
        }

        long endTime = System.nanoTime();
        long duration = endTime - startTime;

        Logger.d("initSALib", " This method execution time is " + TimeUnit.NANOSECONDS.toMillis(duration));

        Logger.d("initSALib", " Exit");

    }

    /**
     *
     * Creates the handler for all the sdk actions.
     * 
     * @param context
     *            Activity context.
     * @throws IllegalArgumentException
     *             <ul>
     *               <li><b>context is not an Activity</b></li>
     *             </ul>
     */
    public AuthenticationHandler(final Context context) throws IllegalArgumentException
    {
        // The check runs before any field or library is touched, so a rejected context leaves no
        // partial state behind.
        if (!(context instanceof Activity))
        {
            throw new IllegalArgumentException("Mobile Auth: Invalid Activity context supplied as argument");
        }
        this.context = context;
        // DeviceParams receives the context again here, so an instance works with it even if
        // initSALib was called with another Activity or not at all.
        DeviceParams.initContext(context);

        // OTPLib is initialised on every construction, and every method below reaches the account
        // and modality store through OTPLib.getInstance().
        OTPLib.init(this.context);

        // tmKeyPairs is static, so only the first instance creates it. Later instances share it
        // and see whatever transaction an earlier instance stored.
        if (tmKeyPairs == null)
        {
            tmKeyPairs = new HashMap<>();
        }
    }

    /**
     * Converts the nanosecond span to whole milliseconds, truncating, and logs it followed by an
     * Exit line; for example 2,750,000 ns logs as 2 ms. Callers invoke it only on some return
     * paths, so early error returns log no duration.
     */
    private void logMethodExecutionDuration(final long startTime, final long endTime, final String methodTag)
    {
        final long duration = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);

        Logger.d(methodTag, "This method execution time is " + duration + " ms");
        Logger.d(methodTag, " Exit");
    }

    /**
     *
     * This method is used to get the transaction details to show it to user for consent. Finds the pending transaction across all activated
     * accounts.
     * 
     * @return TransactionDetailsResponse This method returns transaction
     *         Details, when transaction is available.
     *         <p>
     *         TransactionDetailsResponse will hold error code in the following cases.
     *         <ul>
     *           <li><b>ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet</b></li>
     *           <li><b>ERROR_NO_ACTIVE_ACCOUNTS :: No account is activated.</b></li>
     *           <li><b>ERROR_NO_TRANSACTION_AVAILABLE :: Transaction is not available.</b></li>
     *           <li><b>ERROR_ACCOUNT_NOT_FOUND :: Account not found.</b></li>
     *           <li><b>ERROR_PINNING_FAILURE :: Pinning Failure.</b></li>
     *           <li><b>ERROR_SERVER_UNREACHABLE :: Transaction Response is empty.</b></li>
     *           <li><b>ERROR_SERVER_INTERNAL :: Credential type is missing or unknown.</b></li>
     *           <li><b>ERROR_SDK_INTERNAL :: Running this operation generated an exception in SDK code.</b></li>
     *         </ul>
     *         </p>
     * <p>
     * TransactionDetailsResponse will hold status value as "SUCCESS" when transaction is available.
     */
    public TransactionDetailsResponse getTransaction()
    {
        // Polls every server that has stored accounts, one request per server, and returns the
        // first transaction found. When none yields one, the code returned is the one set by the
        // last server that failed in a way that sets a code.
        long startTime = System.nanoTime();

        Logger.d("TransactionDetailsResponse getTransaction", " Entry");

        // Check for internet connectivity
        if (!NetworkService.isNetworkAvailable(context))
        {
            Logger.e("TransactionDetailsResponse getTransaction", "ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.", new Throwable().getStackTrace()[0].getLineNumber());
            return new TransactionDetailsResponse("ERROR_NETWORK_UNAVAILABLE");
        }

        // getAccountIds groups the stored account IDs by their server URL, so each server is asked
        // once with all of its accounts in a single request.
        Mobile3DSDBStore mobile3dsStore = OTPLib.getInstance().getMobile3DSDBStore();

        HashMap<String, List<String>> serverAccountListMap = mobile3dsStore.getAccountIds();

        Set<String> servers = serverAccountListMap.keySet();

        // Return error code "ERROR_NO_ACTIVE_ACCOUNTS" if no active account is there.
        if (serverAccountListMap.isEmpty())
        {
            Logger.e("TransactionDetailsResponse getTransaction", "ERROR_NO_ACTIVE_ACCOUNTS :: No account is activated.", new Throwable().getStackTrace()[0].getLineNumber());
            return new TransactionDetailsResponse("ERROR_NO_ACTIVE_ACCOUNTS");
        }

        // for each server, get the transaction details and return to the user.
        String errorCode = "ERROR_SDK_INTERNAL";

        // Servers are tried in the key-set order of the HashMap, which is unspecified, so with
        // several servers the one that answers first is not fixed.
        for (String server : servers)
        {
            JSONObject mobile3DSRequestJsonObject = new JSONObject();

            try
            {
                // If the account list or device parameters cannot be put into the request, only
                // this server is skipped and the loop goes on with the next one.
                mobile3DSRequestJsonObject.put("account_ids", new JSONArray(serverAccountListMap.get(server)));
                mobile3DSRequestJsonObject.put("device_params", DeviceParams.getDeviceParamsJson());

            }
            catch (JSONException | Mobile3DSException e)
            {
                Logger.e("JSONREQUESTPUT", "Don't get the server url and device parameter." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                continue;
            }

            String mobile3DSRequestString = null;

            // Get transaction response string
            mobile3DSRequestString = mobile3DSRequestJsonObject.toString();
            // sending server request
            String txnResponseString = ServerConnection.postRequest(server + GET_TRANSACTION_URI, mobile3DSRequestString);

            if (txnResponseString != null && !txnResponseString.isEmpty())
            {
                JSONObject txnResponseJsonObject;
                try
                {
                    // A malformed body throws JSONException, which the catch below handles.
                    txnResponseJsonObject = new JSONObject(txnResponseString);

                    // Only a FAILURE status with ERROR_PINNING_FAILURE ends the whole search.
                    // Other FAILURE replies fall through to the transaction check, which returns
                    // false when no transaction_message is present. A FAILURE reply without
                    // error_code makes getString throw, and the catch below returns
                    // ERROR_SDK_INTERNAL.
                    if (txnResponseJsonObject.has("status") && txnResponseJsonObject.getString("status").equals("FAILURE"))
                    {

                        if (txnResponseJsonObject.getString("error_code").equals("ERROR_PINNING_FAILURE"))
                        {
                            Logger.e("TransactionDetailsResponse getTransaction", "ERROR_PINNING_FAILURE :: Pinning Failure.", new Throwable().getStackTrace()[0].getLineNumber());
                            return new TransactionDetailsResponse("ERROR_PINNING_FAILURE");
                        }
                    }

                }
                catch (JSONException e)
                {
                    Logger.e("SERVERRESPONSE", "Exception occurred: : " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                    // A reply that is not valid JSON ends the search at once with
                    // ERROR_SDK_INTERNAL instead of trying the remaining servers.
                    return new TransactionDetailsResponse("ERROR_SDK_INTERNAL");

                }

                // check transaction is available or not.
                if (isTxnAvailableAndKeepTransactionDetailsData(txnResponseString))
                {
                    // When the check above succeeds it has just replaced tmKeyPairs with this
                    // reply's fields, so the account lookup uses the account ID and type the
                    // server sent.
                    Mobile3DSAccount mobile3dsAccount = OTPLib.getInstance().getMobile3DSDBStore().loadMobile3DSAccount(tmKeyPairs.get("account_id"), tmKeyPairs.get("account_type"));

                    // Fall back to the other account type when the account is not found
                    if (mobile3dsAccount == null)
                    {

                        // The server's account type did not match a stored account, so the same ID
                        // is tried once with the other type.
                        String origAccountType = tmKeyPairs.get("account_type");
                        // Only TM maps to FM; any other type string, FM included, is retried as
                        // TM.
                        String otherAccountType = (origAccountType.equals("TM")) ? "FM"
                                : "TM";

                        mobile3dsAccount = OTPLib.getInstance().getMobile3DSDBStore().loadMobile3DSAccount(tmKeyPairs.get("account_id"), otherAccountType);

                        // A transaction with a non-blank auto_enroll_id may go ahead with no local
                        // account, because the auto-enroll flow handles it. Without one, this
                        // server is abandoned with ERROR_ACCOUNT_NOT_FOUND and the next server is
                        // tried.
                        String autoEnrollmentId = tmKeyPairs.get("auto_enroll_id");

                        // Notify the error code when the account not presents in DB
                        if ((autoEnrollmentId == null || autoEnrollmentId.trim().isEmpty()) && mobile3dsAccount == null)
                        {
                            Logger.e("TransactionDetailsResponse getTransaction", "ERROR_ACCOUNT_NOT_FOUND :: Account not found.", new Throwable().getStackTrace()[0].getLineNumber());
                            errorCode = "ERROR_ACCOUNT_NOT_FOUND";
                            // continue with the next server
                            continue;
                        }

                        // The stored type is switched to the one that matched, so
                        // authenticateUsingUserPin later loads the same account. If neither type
                        // matched (the auto-enroll case), the server's original type is put back.
                        if (mobile3dsAccount != null)
                        {
                            tmKeyPairs.put("account_type", otherAccountType);
                        }
                        else
                        {
                            tmKeyPairs.put("account_type", origAccountType);
                        }

                    }

                    ArrayList<AuthenticationType> lAuthenticationTypes = null;

                    // A missing or empty credential type moves on to the next server with
                    // ERROR_SERVER_INTERNAL, even though tmKeyPairs still holds this reply's
                    // fields.
                    if (tmKeyPairs.get("credential_type") == null || tmKeyPairs.get("credential_type").isEmpty())
                    {
                        Logger.e("TransactionDetailsResponse getTransaction", "ERROR_SERVER_INTERNAL :: Transaction key pairs are empty.", new Throwable().getStackTrace()[0].getLineNumber());
                        errorCode = "ERROR_SERVER_INTERNAL";

                        // continue with the next server
                        continue;
                    }

                    // "1" :: user credential
                    if (tmKeyPairs.get("credential_type").equals("1"))
                    {

                        // Credential type 1 offers whatever modalities the local store reports as
                        // enabled, so the caller chooses among those.
                        lAuthenticationTypes = getEnabledAuthenticationTypes();

                    }

                    // "0" :: device credential
                    else if (tmKeyPairs.get("credential_type").equals("0"))
                    {
                        // Credential type 0 offers only DEVICE_PIN_AUTH, which
                        // authenticateUsingConsent satisfies with the device PIN stored at
                        // activation.
                        lAuthenticationTypes = new ArrayList<>();
                        lAuthenticationTypes.add(AuthenticationType.DEVICE_PIN_AUTH);
                    }

                    // Unknown credential type
                    else
                    {

                        // Any credential type other than 0 or 1 is treated as a server-side
                        // problem, and the next server is tried.
                        Logger.e("TransactionDetailsResponse getTransaction", "ERROR_SERVER_INTERNAL :: Transaction key pairs doesn't have credential or user credential type | device credential type.", new Throwable().getStackTrace()[0].getLineNumber());

                        errorCode = "ERROR_SERVER_INTERNAL";

                        // continue with the next server
                        continue;
                    }

                    // A transaction let through for auto-enrollment with no local account gets an
                    // empty display name.
                    String displayName = (mobile3dsAccount != null) ? mobile3dsAccount.getDisplayName() : "";

                    // The bean is built from the raw reply plus the offered types.
                    // authenticateUsingUserPin later rejects any type not in this list.
                    TransactionDetailsResponse txnDetailsResponse = TransactionDetailsResponse.populateTransactionDetailsResponse(txnResponseString, lAuthenticationTypes, displayName);

                    txnDetailsResponse.setStatus("SUCCESS");

                    // Keep the server URL of the account for the next calls.
                    if (mobile3dsAccount != null)
                    {
                        // server_url is added only when a local account exists, and tmKeyPairs was
                        // cleared during parsing, so no earlier value survives. Without it,
                        // cancelTransaction falls back to getServerURL, and autoEnrollAccount
                        // supplies the URL before it authenticates.
                        tmKeyPairs.put("server_url", mobile3dsAccount.getServerURL());
                    }

                    return txnDetailsResponse;
                }
                else
                {
                    Logger.e("TransactionDetailsResponse getTransaction", "ERROR_NO_TRANSACTION_AVAILABLE :: Transaction is not available.", new Throwable().getStackTrace()[0].getLineNumber());
                    // This server has no pending transaction. The loop tries the next one, and
                    // this code is returned only if no later server sets another code.
                    errorCode = "ERROR_NO_TRANSACTION_AVAILABLE";
                    continue;
                }
            }
            else
            {
                Logger.e("TransactionDetailsResponse getTransaction", "ERROR_SERVER_UNREACHABLE :: Transaction Response is empty.", new Throwable().getStackTrace()[0].getLineNumber());
                errorCode = "ERROR_SERVER_UNREACHABLE";
            }
        }
        long endTime = System.nanoTime();

        logMethodExecutionDuration(startTime, endTime, "TransactionDetailsResponse getTransaction");
        // Reached only when no server produced a transaction. Only this path reaches the duration
        // log in this method.
        return new TransactionDetailsResponse(errorCode);
    }

    /**
     *
     * This method is used to get the transaction details to show it to user for consent. Finds the pending transaction associated with the
     * given account ID and account type.
     * 
     * @param sct
     *            Transaction ID
     * @param accountId
     *            Account ID
     * @param authenticationType
     *            Account Type.
     * 
     * @return TransactionDetailsResponse This method returns transaction
     *         Details, when transaction is available.
     *         <p>
     *         TransactionDetailsResponse will hold error code in the following cases.
     *         <ul>
     *           <li><b>ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Transaction Id, Account Id or Account Type is empty.</b></li>
     *           <li><b>ERROR_NO_TRANSACTION_AVAILABLE :: Transaction is not available.</b></li>
     *           <li><b>ERROR_ACCOUNT_NOT_FOUND :: Account not found.</b></li>
     *           <li><b>ERROR_PINNING_FAILURE :: Pinning Failure.</b></li>
     *           <li><b>ERROR_SERVER_UNREACHABLE :: Response is empty.</b></li>
     *           <li><b>ERROR_SERVER_INTERNAL :: Credential type is empty.</b></li>
     *           <li><b>ERROR_SDK_INTERNAL :: Running this operation generated an exception in SDK code.</b></li>
     *         </ul>
     *         </p>
     *
     * <p>
     *
     * TransactionDetailsResponse will hold status value as "SUCCESS" when transaction is available.
     *
     */
    public TransactionDetailsResponse getTransaction(final String sct, final String accountId, String authenticationType)
    {

        // Fetches one named transaction from the server of the given account, instead of polling
        // every server as the no-argument variant does.
        long startTime = System.nanoTime();

        Logger.d("TransactionDetailsResponse getTransaction", " Entry");

        // Check for internet connectivity
        if (!NetworkService.isNetworkAvailable(context))
        {
            Logger.e("TransactionDetailsResponse getTransaction", "ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.", new Throwable().getStackTrace()[0].getLineNumber());
            return new TransactionDetailsResponse("ERROR_NETWORK_UNAVAILABLE");
        }

        // Arguments are checked only after the network check, so an offline device reports
        // ERROR_NETWORK_UNAVAILABLE even when the arguments are also empty.
        if (sct == null || sct.isEmpty())
        {
            Logger.e("TransactionDetailsResponse getTransaction", "ERROR_INVALID_ARGUMENT :: Transaction Id is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new TransactionDetailsResponse("ERROR_INVALID_ARGUMENT");
        }

        String errorCode = null;
        if (accountId == null || accountId.isEmpty())
        {
            Logger.e("TransactionDetailsResponse getTransaction", "ERROR_INVALID_ARGUMENT :: Account Id is empty.", new Throwable().getStackTrace()[0].getLineNumber());

            return new TransactionDetailsResponse("ERROR_INVALID_ARGUMENT");
        }

        if (authenticationType == null || authenticationType.isEmpty())
        {
            Logger.e("TransactionDetailsResponse getTransaction", "ERROR_INVALID_ARGUMENT :: Account Type is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new TransactionDetailsResponse("ERROR_INVALID_ARGUMENT");
        }

        // Get the URL from DB for the given account ID and type
        Mobile3DSDBStore mobile3dsStore = OTPLib.getInstance().getMobile3DSDBStore();

        // The server URL comes from the stored account with the given ID and type. If nothing
        // matches, the other type is tried, and authenticationType is rewritten to that type so
        // later steps use the type that matched.
        String serverUrl = mobile3dsStore.loadMobile3DSServiceURL(accountId, authenticationType);

        String origAccountType = authenticationType;

        if (serverUrl == null)
        {
            // Try the other account type
            String otherAccountType = (origAccountType.equals("TM")) ? "FM"
                    : "TM";

            // As in the polling variant, TM maps to FM and any other type maps to TM for the
            // retry.
            serverUrl = mobile3dsStore.loadMobile3DSServiceURL(accountId, otherAccountType);

            if (serverUrl != null)
            {
                authenticationType = otherAccountType;
            }

        }

        if (serverUrl == null || serverUrl.isEmpty())
        {
            // Fall back to any known server URL
            serverUrl = getServerURL();

        }

        // The first stored service URL is used as a fallback after both type lookups fail, so a
        // transaction can be fetched for an unknown account as long as any account is stored. With
        // no stored URL at all there is no server to ask.
        if (serverUrl == null || serverUrl.isEmpty())
        {
            Logger.e("TransactionDetailsResponse getTransaction", "ERROR_ACCOUNT_NOT_FOUND :: Server URL is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new TransactionDetailsResponse("ERROR_ACCOUNT_NOT_FOUND");
        }

        CharSequence sctValue = sct;
        JSONObject jsonObject = new JSONObject();
        try
        {
            // The request carries only the transaction ID and the device parameters; the account
            // ID and type are used only to choose the server.
            jsonObject.put("sa_transaction_id", sctValue);
            jsonObject.put("device_params", DeviceParams.getDeviceParamsJson());
        }
        catch (JSONException | Mobile3DSException e)
        {
            Logger.e("JSONREQUESTPUT", "Don't get the transactionId and device parameter." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new TransactionDetailsResponse("ERROR_SDK_INTERNAL");
        }
        String mobile3dsRequestString = jsonObject.toString();

        String txnResponseString = ServerConnection.postRequest(serverUrl + GET_TRANSACTION_URI, mobile3dsRequestString);

        if (txnResponseString != null && !txnResponseString.isEmpty())
        {

            JSONObject responseJsonObject;
            try
            {
                responseJsonObject = new JSONObject(txnResponseString);

                // As elsewhere, only a pinning failure is reported from a FAILURE status. A
                // FAILURE reply missing error_code throws and is reported as ERROR_SDK_INTERNAL by
                // the catch below.
                if (responseJsonObject.has("status") && responseJsonObject.getString("status").equals("FAILURE"))
                {

                    if (responseJsonObject.getString("error_code").equals("ERROR_PINNING_FAILURE"))
                    {
                        Logger.e("TransactionDetailsResponse getTransaction", "ERROR_PINNING_FAILURE :: Pinning Failure.", new Throwable().getStackTrace()[0].getLineNumber());
                        return new TransactionDetailsResponse("ERROR_PINNING_FAILURE");
                    }
                }
            }
            catch (JSONException e)
            {
                Logger.e("SERVERRESPONSE", "Exception occurred: " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                return new TransactionDetailsResponse("ERROR_SDK_INTERNAL");
            }

            // This uses the same parser as the polling variant: it refreshes tmKeyPairs from the
            // reply and returns false when transaction_message is absent.
            if (isTxnAvailableAndKeepTransactionDetailsData(txnResponseString))
            {
                // The account type stored for the follow-up calls is the argument, after the TM/FM
                // fallback, and it overrides the type the server returned. The account ID still
                // comes from the reply.
                tmKeyPairs.put("account_type", authenticationType);
                Mobile3DSAccount mobile3dsAccount = OTPLib.getInstance().getMobile3DSDBStore().loadMobile3DSAccount(tmKeyPairs.get("account_id"), tmKeyPairs.get("account_type"));

                JSONObject responseObj;
                String autoEnrollId = null;
                try
                {
                    // The reply is parsed again only to read auto_enroll_id. Here any present
                    // value, even an empty string, lets a transaction with no local account go
                    // ahead.
                    responseObj = new JSONObject(txnResponseString);
                    if (responseObj.has("auto_enroll_id"))
                    {
                        autoEnrollId = responseObj.getString("auto_enroll_id");
                    }

                    if (mobile3dsAccount == null && autoEnrollId == null)
                    {
                        // Account not found (Do not have the Account id and account type pairs in the DB).
                        Logger.e("TransactionDetailsResponse getTransaction", "ERROR_ACCOUNT_NOT_FOUND :: mobile3dsAccount is empty.", new Throwable().getStackTrace()[0].getLineNumber());

                        return new TransactionDetailsResponse("ERROR_ACCOUNT_NOT_FOUND");
                    }

                }
                catch (final JSONException e)
                {
                    Logger.e("GETTXN", "Exception occured " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                    return new TransactionDetailsResponse("ERROR_SDK_INTERNAL");
                }

                ArrayList<AuthenticationType> lAuthenticationTypes = null;

                // A missing credential type returns ERROR_SERVER_INTERNAL at once, because there
                // is no other server to try in this variant.
                if (tmKeyPairs.get("credential_type") == null || tmKeyPairs.get("credential_type").isEmpty())
                {
                    Logger.e("TransactionDetailsResponse getTransaction", "ERROR_SERVER_INTERNAL :: Credential type is empty.", new Throwable().getStackTrace()[0].getLineNumber());
                    return new TransactionDetailsResponse("ERROR_SERVER_INTERNAL");
                }
                // "1" :: user credential
                if (tmKeyPairs.get("credential_type").equals("1"))
                {

                    lAuthenticationTypes = getEnabledAuthenticationTypes();
                }

                // "0" :: device credential
                else if (tmKeyPairs.get("credential_type").equals("0"))
                {
                    lAuthenticationTypes = new ArrayList<>();
                    lAuthenticationTypes.add(AuthenticationType.DEVICE_PIN_AUTH);
                }

                // Unknown credential type
                else
                {
                    // Unlike the polling variant, an unknown credential type is reported as
                    // ERROR_SDK_INTERNAL.
                    Logger.e("TransactionDetailsResponse getTransaction", "ERROR_SDK_INTERNAL :: Credential type is empty.", new Throwable().getStackTrace()[0].getLineNumber());
                    return new TransactionDetailsResponse("ERROR_SDK_INTERNAL");
                }
                String displayName = (mobile3dsAccount == null) ? "" : mobile3dsAccount.getDisplayName();

                TransactionDetailsResponse txnDetailsResponse = TransactionDetailsResponse.populateTransactionDetailsResponse(txnResponseString, lAuthenticationTypes, displayName);

                txnDetailsResponse.setStatus("SUCCESS");

                // With no local account, the URL stored for later authenticate and cancel calls is
                // the first stored service URL rather than serverUrl, the URL used for this fetch.
                String urlForTxn = (mobile3dsAccount != null) ? mobile3dsAccount.getServerURL() : getServerURL();
                tmKeyPairs.put("server_url", urlForTxn);

                return txnDetailsResponse;
            }
            else
            {
                // The server answered but has no transaction. Only this outcome reaches the
                // duration log below; every other outcome has already returned.
                errorCode = "ERROR_NO_TRANSACTION_AVAILABLE";
            }
        }
        else
        {
            Logger.e("TransactionDetailsResponse getTransaction", "ERROR_SERVER_UNREACHABLE :: Response is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new TransactionDetailsResponse("ERROR_SERVER_UNREACHABLE");
        }

        long endTime = System.nanoTime();

        logMethodExecutionDuration(startTime, endTime, "TransactionDetailsResponse getTransaction");

        return new TransactionDetailsResponse(errorCode);

    }

    /**
     *
     * This method is used to get all the authentication modalities.
     * 
     * @return ArrayList<Authentication>
     *         This method returns the list of authentications types and their status.
     */
    public ArrayList<Authentication> getAllAuthenticationModes()
    {
        // get all the authentication types
        return OTPLib.getInstance().getMobile3DSDBStore().loadAllAuthenticationTypes();
    }

    /**
     *
     * This method is used to get enabled authentication modalities.
     * 
     * @return ArrayList<AuthenticationType>
     *         This method returns the list of authentication types which are enabled.
     */
    public ArrayList<AuthenticationType> getEnabledAuthenticationTypes()
    {
        // getTransaction calls this for user-credential transactions, so its result decides which
        // modalities a user may authenticate with.
        Mobile3DSDBStore mobile3dsDBStore = OTPLib.getInstance().getMobile3DSDBStore();

        return mobile3dsDBStore.loadEnabledAuthenticationTypes(context);
    }

    /**
     *
     * This method is used to update authentication modalities. A disabled user PIN authentication is skipped.
     *
     * @param listOfAuthentications authentications used to update
     *
     * @return boolean
     *         true when all the updates succeeded, false if the list is null or any update failed.
     */
    private boolean updateAuthenticationTypes(final ArrayList<Authentication> listOfAuthentications)
    {

        // Starts true, so an empty list reports success. Each store result is ANDed in, so one
        // failed write makes the result false while the remaining writes are still attempted.
        boolean finalResult = true;

        if (listOfAuthentications == null)
        {
            return false;
        }

        Mobile3DSDBStore mobile3dsDBStore = OTPLib.getInstance().getMobile3DSDBStore();

        for (Authentication authentication : listOfAuthentications)
        {
            // A disabled user PIN authentication is not stored.
            if (!(authentication.getAuthType() == AuthenticationType.USER_PIN_AUTH
                    && authentication.getAuthTypeStatus() == AuthenticationTypeStatus.DISALBED))
            {
                // Only the pair USER_PIN_AUTH with DISALBED is skipped; a disabled biometric entry
                // is still written.
                finalResult &= mobile3dsDBStore.insertOrUpdateModality(authentication);
            }
        }

        return finalResult;

    }

    /**
     * This method is used to update an authentication type. When biometric is enabled, the PIN is encrypted and saved for it.
     *
     * @param authTypeObject Respective authentication type object to be used for update.
     * @param pin If authentication type is biometric, user will provide PIN.
     *
     * @return UpdateAuthenticationResponse Object containing response.
     *         UpdateAuthenticationResponse will holds equivalent one constant if failure occurs.
     *         <ul>
     *           <li><b>operation_not_allowed :: PIN authentication is disabled.</b></li>
     *           <li><b>ERROR_INCORRECT_PIN_LENGTH :: Invalid PIN entered.</b></li>
     *           <li><b>ERROR_NO_BIOMETRIC_AVAILABLE :: Device is not supporting Biometric.</b></li>
     *           <li><b>ERROR_SDK_INTERNAL :: Running this operation generated an exception in SDK code.</b></li>
     *         </ul>
     * @see FingerPrintUtil
     * @see Authentication
     */
    public UpdateAuthenticationResponse updateAuthenticationType(final Authentication authTypeObject, final String pin)
    {

        long startTime = System.nanoTime();

        Logger.d("UpdateAuthenticationResponse updateAuthenticationType", " Entry");

        // User PIN authentication cannot be switched off through this method; the request is
        // refused before any check or write.
        if (authTypeObject.getAuthType() == AuthenticationType.USER_PIN_AUTH && authTypeObject.getAuthTypeStatus() == AuthenticationTypeStatus.DISALBED)
        {
            Logger.e("UpdateAuthenticationResponse updateAuthenticationType", "operation_not_allowed :: PIN authentication is disabled.", new Throwable().getStackTrace()[0].getLineNumber());
            return new UpdateAuthenticationResponse("FAILURE", "operation_not_allowed");
        }

        // check the PIN Length
        if (authTypeObject.getAuthType() == AuthenticationType.BIOMETRIC_AUTH && authTypeObject.getAuthTypeStatus() == AuthenticationTypeStatus.ENABLED)
        {
            // A PIN is demanded only when biometrics are being enabled, because that PIN is
            // encrypted and stored for biometric use. Disabling biometrics accepts any pin,
            // including null.
            if (!isPINValid(pin))
            {

                Logger.e("UpdateAuthenticationResponse updateAuthenticationType", "ERROR_INCORRECT_PIN_LENGTH :: Invalid PIN entered.", new Throwable().getStackTrace()[0].getLineNumber());
                return new UpdateAuthenticationResponse("FAILURE", "ERROR_INCORRECT_PIN_LENGTH");
            }
        }

        // This fingerprint check applies to every authentication type and runs before anything is
        // written.
        if (!FingerPrintUtil.isDeviceFingerPrintEnabled(context))
        {
            Logger.e("UpdateAuthenticationResponse updateAuthenticationType", "ERROR_NO_BIOMETRIC_AVAILABLE :: Device is not supporting Biometric.", new Throwable().getStackTrace()[0].getLineNumber());
            return new UpdateAuthenticationResponse("FAILURE", "ERROR_NO_BIOMETRIC_AVAILABLE");
        }

        // The modality is written first, and the encrypted PIN is saved only after that write
        // succeeds.
        if (OTPLib.getInstance().getMobile3DSDBStore().insertOrUpdateModality(authTypeObject))
        {

            if (authTypeObject.getAuthType() == AuthenticationType.BIOMETRIC_AUTH)
            {

                if (authTypeObject.getAuthTypeStatus() == AuthenticationTypeStatus.ENABLED)
                {

                    // An encryption failure disables the modality again and returns FAILURE.
                    try
                    {
                        // Encrypt the master PIN using fingerprint API
                        final String encryptedPin = CryptoUtil.encrypt(context, pin);

                        // Save encrypted master PIN
                        FingerPinDataBase.saveFingerprintEncryptedPin(context, encryptedPin);
                    }
                    catch (Mobile3DSException e) // NOSONAR
                    {
                        Logger.e("FINGERPRINT", "Don't get the encryptedPin." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                        // The modality is set back to disabled, so the store does not show
                        // biometrics enabled without a saved encrypted PIN.
                        OTPLib.getInstance().getMobile3DSDBStore().insertOrUpdateModality(new Authentication(AuthenticationType.BIOMETRIC_AUTH, AuthenticationTypeStatus.DISALBED));
                        return new UpdateAuthenticationResponse("FAILURE", "ERROR_SDK_INTERNAL");

                    }
                }

                else
                {
                    // Disabling biometrics also removes the stored fingerprint data, so a later
                    // enable must store a freshly encrypted PIN.
                    FingerPinDataBase.removeFingerPrintAuthentication(context);
                }
            }
            return new UpdateAuthenticationResponse("SUCCESS");
        }
        else
        {
            // A failed store write logs the duration and falls through to the shared FAILURE
            // result below.
            Logger.e("UpdateAuthenticationResponse updateAuthenticationType", "ERROR_SDK_INTERNAL :: Update authentication type is not success.", new Throwable().getStackTrace()[0].getLineNumber());
            long endTime = System.nanoTime();

            logMethodExecutionDuration(startTime, endTime, "UpdateAuthenticationResponse updateAuthenticationType");
        }

        return new UpdateAuthenticationResponse("FAILURE", "ERROR_SDK_INTERNAL");
    }

    /**
     *
     * This method will parse the server response and keep the transaction Details and return the boolean status indicating the
     * availability/non-availability of the transaction.
     * 
     * @param jsonStringResponse
     *            :: The Json String which has all the information which needs to be parsed.
     * @return boolean: The false indicates the transaction is not available and vice versa.
     */
    private boolean isTxnAvailableAndKeepTransactionDetailsData(final String jsonStringResponse)
    {
        // A null reply is treated as no transaction and leaves tmKeyPairs untouched.
        if (jsonStringResponse != null)
        {
            try
            {

                JSONObject responseJSONObject = new JSONObject(jsonStringResponse);

                // transaction_message marks an available transaction. Without it, tmKeyPairs keeps
                // its previous contents and false is returned.
                if (responseJSONObject.has("transaction_message"))
                {

                    // Clearing before filling means keys this reply lacks, such as signing_data,
                    // auto_enroll_id or server_url, do not carry over from an earlier transaction.
                    if (tmKeyPairs.size() > 0)
                        tmKeyPairs.clear();

                    // parse all the values from the response
                    if (responseJSONObject.has("account_id"))
                    {
                        tmKeyPairs.put("account_id", responseJSONObject.getString("account_id"));
                    }
                    if (responseJSONObject.has("account_type"))
                    {
                        tmKeyPairs.put("account_type", responseJSONObject.getString("account_type"));
                    }
                    if (responseJSONObject.has("credential_type"))
                    {

                        tmKeyPairs.put("credential_type", responseJSONObject.getString("credential_type"));
                    }

                    // additional_input is scanned for the first entry whose key is signing_data,
                    // and only its value is kept. Entries missing a key or value are passed over.
                    // For example, [{key:a, value:x}, {key:signing_data, value:s}] stores s.
                    if (responseJSONObject.has("additional_input"))
                    {
                        JSONArray additionalInputJSONArray = responseJSONObject.getJSONArray("additional_input");
                        int len = additionalInputJSONArray.length();
                        for (int i = 0; i < len; i++)
                        {
                            JSONObject j = additionalInputJSONArray.getJSONObject(i);
                            if (j.has("key") && j.has("value") && j.getString("key").equals("signing_data"))
                            {
                                tmKeyPairs.put("signing_data", j.getString("value"));
                                break;
                            }

                        }
                    }

                    if (responseJSONObject.has("auto_enroll_id"))
                    {
                        tmKeyPairs.put("auto_enroll_id", responseJSONObject.getString("auto_enroll_id"));
                    }

                    // True is returned only after every present field has been read. A
                    // JSONException part-way leaves tmKeyPairs cleared and partly filled, and
                    // returns false.
                    return true;
                }
            }
            catch (JSONException e)
            {
                Logger.e("TAXRESPONSESTRING", "Don't get the txnResponseString ." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Authenticates the transaction with the stored device PIN of the transaction's account.
     *
     * @param txnDetails Transaction Details response object.
     *
     * @return AuthenticationResponse Object containing response.
     *         AuthenticationResponse will hold error code in the following cases.
     *         <ul>
     *           <li><b>ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Account Id is empty.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Account Type is empty.</b></li>
     *           <li><b>ERROR_INCORRECT_PIN_LENGTH :: Entered PIN is invalid.</b></li>
     *           <li><b>ERROR_INVALID_AUTHENTICATION_TYPE :: Correct Authentication Type is not provided as argument.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Transaction Details Response is empty.</b></li>
     *           <li><b>ERROR_ACCOUNT_NOT_FOUND :: Account not found.</b></li>
     *           <li><b>ERROR_SDK_INTERNAL :: Running this operation generated an exception in SDK code.</b></li>
     *           <li><b>ERROR_SERVER_UNREACHABLE :: Response is coming empty from the server.</b></li>
     *         </ul>
     *         </p>
     * @see AuthenticationResponse
     */
    public AuthenticationResponse authenticateUsingConsent(TransactionDetailsResponse txnDetails)
    {

        // The device PIN saved for the account of the last fetched transaction (see setPin) is
        // read by account_id from tmKeyPairs. Whatever DevicePinDataBase returns must still pass
        // isPINValid in the shared method below.
        String pin = DevicePinDataBase.get(context, tmKeyPairs.get("account_id"));
        // DEVICE_PIN_AUTH selects the device_credential profile, and it must be among the types
        // getTransaction offered, which happens only for credential type 0.
        return authenticateUsingUserPin(txnDetails, pin, AuthenticationType.DEVICE_PIN_AUTH);
    }

    /**
     * Authenticates the transaction with the user PIN.
     *
     * @param txnDetails Transaction Details response object.
     * @param pin PIN value to be used to generate OTP
     *
     * @return AuthenticationResponse Object containing response.
     * @see AuthenticationResponse
     */
    public AuthenticationResponse authenticateUsingUserPin(TransactionDetailsResponse txnDetails, String pin)
    {

        // The first attempt on a transaction records the PIN method, so the authenticate request
        // reports it. A method already recorded, for example by verifyPin in the auto-enroll flow,
        // is left unchanged.
        authTypeMethod = TransAuthMethod.getInstance(context).getAuthMethodForTransaction(txnDetails.getTransactionId());
        if (TextUtils.isEmpty(authTypeMethod))
        {
            TransAuthMethod.getInstance(context).setAuthMethodForTransaction(txnDetails.getTransactionId(), TransAuthMethod.TransAuthEnum.PIN_AUTH_METHOD.getAuthMethod(), 0);
        }

        // The user PIN path selects the user_credential profile and requires USER_PIN_AUTH among
        // the offered types.
        return authenticateUsingUserPin(txnDetails, pin, AuthenticationType.USER_PIN_AUTH);
    }

    /**
     * Authenticates the transaction with the given PIN and authentication type.
     *
     * @param txnDetails Transaction Details response object.
     * @param pin PIN value to be used to generate OTP
     * @param authenticationType Authentication Type supported by the SDK.
     *
     * @return AuthenticationResponse Object containing response.
     *         AuthenticationResponse will hold error code in the following cases.
     *         <ul>
     *           <li><b>ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Account Id is empty.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Account Type is empty.</b></li>
     *           <li><b>ERROR_INCORRECT_PIN_LENGTH :: Entered PIN is invalid.</b></li>
     *           <li><b>ERROR_INVALID_AUTHENTICATION_TYPE :: Correct Authentication Type is not provided as argument.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Transaction Details Response is empty.</b></li>
     *           <li><b>ERROR_ACCOUNT_NOT_FOUND :: Account not found.</b></li>
     *           <li><b>ERROR_PINNING_FAILURE :: Pinning Failure.</b></li>
     *           <li><b>ERROR_SDK_INTERNAL :: Running this operation generated an exception in SDK code.</b></li>
     *           <li><b>ERROR_SERVER_UNREACHABLE :: Response is coming empty from the server.</b></li>
     *         </ul>
     * @see AuthenticationResponse
     */
    private AuthenticationResponse authenticateUsingUserPin(final TransactionDetailsResponse txnDetails, final String pin, final AuthenticationType authenticationType)
    {
        long startTime = System.nanoTime();
        Logger.d("AuthenticationResponse authenticateUsingUserPin", " Entry");

        if (!NetworkService.isNetworkAvailable(context))
        {
            Logger.e("AuthenticationResponse authenticateUsingUserPin", "ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AuthenticationResponse("ERROR_NETWORK_UNAVAILABLE");
        }

        if (txnDetails == null)
        {
            Logger.e("AuthenticationResponse authenticateUsingUserPin", "ERROR_INVALID_ARGUMENT :: Transaction Details Response is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AuthenticationResponse("ERROR_INVALID_ARGUMENT");
        }

        // A malformed PIN returns with attemptAgain set, so the caller can prompt again. Nothing
        // is sent and no strike is counted.
        if (!isPINValid(pin))
        {
            AuthenticationResponse authenticationResponse = new AuthenticationResponse("ERROR_INCORRECT_PIN_LENGTH");
            authenticationResponse.setAttemptAgain(true);
            return authenticationResponse;
        }

        // The type must be one the transaction offered when it was fetched, which ties device-PIN
        // use to credential type 0 and user-PIN use to credential type 1.
        if (txnDetails.getAuthenticationTypes() == null || !txnDetails.getAuthenticationTypes().contains(authenticationType))
        {
            Logger.e("AuthenticationResponse authenticateUsingUserPin", "ERROR_INVALID_AUTHENTICATION_TYPE :: Correct Authentication Type is not provided as argument.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AuthenticationResponse("ERROR_INVALID_AUTHENTICATION_TYPE");
        }
        else
        {
            String strOTP = null;
            String accountId = null, accountType = null, signingData = null;

            try
            {
                // Account ID, type and signing data come from tmKeyPairs, not from txnDetails.
                // This call must therefore follow getTransaction for the same transaction, with no
                // other fetch in between that could replace them.
                accountId = tmKeyPairs.get("account_id");
                accountType = tmKeyPairs.get("account_type");
                signingData = tmKeyPairs.get("signing_data");

                if (accountId == null || accountId.trim().length() == 0)
                {
                    Logger.e("AuthenticationResponse authenticateUsingUserPin", "ERROR_INVALID_ARGUMENT :: AccountId is empty.", new Throwable().getStackTrace()[0].getLineNumber());
                    return new AuthenticationResponse("ERROR_INVALID_ARGUMENT");
                }
                if (accountType == null || accountType.trim().length() == 0)
                {
                    Logger.e("AuthenticationResponse authenticateUsingUserPin", "ERROR_INVALID_ARGUMENT :: Account Type is empty.", new Throwable().getStackTrace()[0].getLineNumber());
                    return new AuthenticationResponse("ERROR_INVALID_ARGUMENT");
                }

                // The type used is the one getTransaction switched to when the server's type did
                // not match locally, so the same stored account is loaded.
                Mobile3DSAccount mobile3dsAccount = OTPLib.getInstance().getMobile3DSDBStore().loadMobile3DSAccount(accountId, accountType);

                if (mobile3dsAccount == null)
                {
                    // account not found here
                    Logger.e("AuthenticationResponse authenticateUsingUserPin", "ERROR_ACCOUNT_NOT_FOUND :: Account not found.", new Throwable().getStackTrace()[0].getLineNumber());

                    return new AuthenticationResponse("ERROR_ACCOUNT_NOT_FOUND");
                }

                String creadentialProfile;
                // The profile name chooses which of the account's two credentials generates the
                // OTP.
                if (authenticationType == AuthenticationType.DEVICE_PIN_AUTH)
                {
                    creadentialProfile = "device_credential";
                }
                else if (authenticationType == AuthenticationType.USER_PIN_AUTH)
                {
                    creadentialProfile = "user_credential";
                }
                else
                {
                    Logger.e("AuthenticationResponse authenticateUsingUserPin", "ERROR_INVALID_AUTHENTICATION_TYPE :: Invalid auth type.", new Throwable().getStackTrace()[0].getLineNumber());
                    return new AuthenticationResponse("ERROR_INVALID_AUTHENTICATION_TYPE");
                }

                // When the transaction carried signing data, the OTP is generated over it as well;
                // otherwise the plain variant is used.
                if (signingData != null && !signingData.isEmpty())
                {
                    strOTP = AOTPHelper.generateAOTP(mobile3dsAccount, creadentialProfile, pin, signingData);
                }
                else
                {
                    strOTP = AOTPHelper.generateAOTP(mobile3dsAccount, creadentialProfile, pin);
                }
            }
            catch (Exception e)
            {
                // Any exception while loading the account or generating the OTP clears tmKeyPairs,
                // so a retry needs a fresh getTransaction.
                tmKeyPairs.clear();
                Logger.e("TRANSACTIONDATA", "Transaction data is not available." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                return new AuthenticationResponse("ERROR_SDK_INTERNAL");
            }

            // server_url was stored by getTransaction or, in the auto-enroll flow, by
            // autoEnrollAccount just before this call.
            String serverURL = tmKeyPairs.get("server_url");
            String autoEnrollIdDB = TransAuthMethod.getInstance(context).getFlowForTransaction(txnDetails.getTransactionId());

            // A strike is counted for each attempt except in the auto-enroll flow, where
            // verifyPin(pin, txn, id) already counted the PIN attempt for this transaction.
            if (autoEnrollIdDB == null || !"flow_autoenroll".equals(autoEnrollIdDB))
            {
                TransAuthMethod.getInstance(context).increaseNStrikesAuthMethodForTransaction(txnDetails.getTransactionId());
            }
            // Method and strike count are read again after the increment, so the request carries
            // the updated count.
            authTypeMethod = TransAuthMethod.getInstance(context).getAuthMethodForTransaction(txnDetails.getTransactionId());
            nStrikes = TransAuthMethod.getInstance(context).getNStrikesForTransaction(txnDetails.getTransactionId());

            String mobile3dsRequestString;

            try
            {
                // The request carries the transaction ID from txnDetails and the account ID from
                // tmKeyPairs, together with the OTP, method and strike count.
                mobile3dsRequestString = Mobile3DSRequestHelper.createAuthenticateTransactionRequest(serverURL, accountId, txnDetails.getTransactionId(), strOTP, authTypeMethod, nStrikes);
            }
            catch (Mobile3DSException e)
            {
                Logger.e("AUTHENTICATIONTRANSACTIONREQUEST", "createing json request exception." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                return new AuthenticationResponse("ERROR_SDK_INTERNAL");
            }

            // sent server request
            String authenticationResponseString = ServerConnection.postRequest(serverURL + AUTHENTICATE_TRANSACTION_URI, mobile3dsRequestString);

            if (authenticationResponseString != null && !authenticationResponseString.isEmpty())
            {
                JSONObject responseJsonObject;
                try
                {
                    responseJsonObject = new JSONObject(authenticationResponseString);
                    // Only a pinning failure is intercepted. Any other FAILURE reply is passed to
                    // the response parser below, like a success.
                    if (responseJsonObject.has("status") && responseJsonObject.getString("status").equals("FAILURE"))
                    {

                        if (responseJsonObject.getString("error_code").equals("ERROR_PINNING_FAILURE"))
                        {
                            Logger.e("AuthenticationResponse authenticateUsingUserPin", "ERROR_PINNING_FAILURE :: Pinning Failure.", new Throwable().getStackTrace()[0].getLineNumber());
                            return new AuthenticationResponse("ERROR_PINNING_FAILURE");
                        }
                    }
                }
                catch (JSONException e)
                {
                    Logger.e("SERVERRESPONSE", "Exception occurred: " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                    return new AuthenticationResponse("ERROR_SDK_INTERNAL");
                }

                long endTime = System.nanoTime();

                logMethodExecutionDuration(startTime, endTime, "AuthenticationResponse authenticateUsingUserPin");
                // The parser receives the context along with the raw reply, and its result is
                // returned as is.
                return AuthenticationResponse.popoulateAuthResponse(context, authenticationResponseString);
            }
            else
            {
                Logger.e("AuthenticationResponse authenticateUsingUserPin", "ERROR_SERVER_UNREACHABLE :: Response is empty coming from the server.", new Throwable().getStackTrace()[0].getLineNumber());
                return new AuthenticationResponse("ERROR_SERVER_UNREACHABLE");
            }

        }
    }

    /**
     * This method is used for cancelling the dedicated transaction
     *
     * @param txnDetails Transaction Details response object.
     *
     * @return CancelTransactionResponse Object containing response.
     *         CancelTransactionResponse will holds equivalent one constant if failure occurs.
     *         <ul>
     *           <li><b>ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Transaction details response is empty.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Transaction Id is empty.</b></li>
     *           <li><b>ERROR_PINNING_FAILURE :: Pinning Failure.</b></li>
     *           <li><b>ERROR_SDK_INTERNAL :: Running this operation generated an exception in SDK code.</b></li>
     *           <li><b>ERROR_SERVER_UNREACHABLE :: Response is coming empty from the server.</b></li>
     *         </ul>
     * @see CancelTransactionResponse
     */
    public CancelTransactionResponse cancelTransaction(final TransactionDetailsResponse txnDetails)
    {

        long startTime = System.nanoTime();
        Logger.d("CancelTransactionResponse cancelTransaction", " Entry");

        if (!NetworkService.isNetworkAvailable(context))
        {
            Logger.e("CancelTransactionResponse cancelTransaction", "ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.", new Throwable().getStackTrace()[0].getLineNumber());
            return new CancelTransactionResponse("ERROR_NETWORK_UNAVAILABLE");
        }

        if (txnDetails == null)
        {
            Logger.e("CancelTransactionResponse cancelTransaction", "ERROR_INVALID_ARGUMENT :: Transaction details response is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new CancelTransactionResponse("ERROR_INVALID_ARGUMENT");
        }

        // The transaction ID comes from the argument, while the account and server below come from
        // tmKeyPairs, that is, from the transaction last fetched.
        String transactionId = txnDetails.getTransactionId();

        if (transactionId == null || transactionId.isEmpty())
        {
            Logger.e("CancelTransactionResponse cancelTransaction", "ERROR_INVALID_ARGUMENT :: Transaction Id is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new CancelTransactionResponse("ERROR_INVALID_ARGUMENT");
        }

        // A transaction cancelled before any authentication attempt is recorded with method NONE.
        // A method already recorded, for example PIN after a rejected PIN, is kept and reported.
        authTypeMethod = TransAuthMethod.getInstance(context).getAuthMethodForTransaction(txnDetails.getTransactionId());
        if (TextUtils.isEmpty(authTypeMethod))
        {
            TransAuthMethod.getInstance(context).setAuthMethodForTransaction(txnDetails.getTransactionId(), TransAuthMethod.TransAuthEnum.NONE.getAuthMethod(), 0);
        }
        // The strike count is read without incrementing, since a cancel is not an attempt.
        nStrikes = TransAuthMethod.getInstance(context).getNStrikesForTransaction(txnDetails.getTransactionId());
        String mobile3dsRequestString;

        try
        {
            // authTypeMethod still holds the empty lookup result, because the NONE just stored was
            // not read back, so it is set to NONE here too for the request.
            if (TextUtils.isEmpty(authTypeMethod))
            {
                authTypeMethod = String.valueOf(TransAuthMethod.TransAuthEnum.NONE.getAuthMethod());
            }
            mobile3dsRequestString = Mobile3DSRequestHelper.createCancelTransactionRequest(tmKeyPairs.get("account_id"), transactionId, authTypeMethod, nStrikes);
        }
        catch (Mobile3DSException e)
        {
            Logger.e("CancelTransactionResponse cancelTransaction", "createing json request exception." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new CancelTransactionResponse("ERROR_SDK_INTERNAL");
        }

        // The URL of the fetched transaction's account is preferred; otherwise the first stored
        // service URL is used.
        String url = tmKeyPairs.get("server_url");

        if (url == null)
        {
            url = getServerURL();

            Logger.d("SERVERURLTAG", "Setting server URL to : " + url);
        }

        String cancelTransactionResponseString = ServerConnection.postRequest(url + CANCEL_TRANSACTION_URI, mobile3dsRequestString);

        if (cancelTransactionResponseString != null && !cancelTransactionResponseString.isEmpty())
        {

            JSONObject responseJsonObject;
            try
            {
                responseJsonObject = new JSONObject(cancelTransactionResponseString);
                if (responseJsonObject.has("status") && responseJsonObject.getString("status").equals("FAILURE"))
                {

                    if (responseJsonObject.getString("error_code").equals("ERROR_PINNING_FAILURE"))
                    {
                        Logger.e("CancelTransactionResponse cancelTransaction", "ERROR_PINNING_FAILURE :: Pinning Failure.", new Throwable().getStackTrace()[0].getLineNumber());
                        return new CancelTransactionResponse("ERROR_PINNING_FAILURE");
                    }
                }
            }
            catch (JSONException e)
            {
                Logger.e("SERVERRESPONSE", "Exception occurred: " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                return new CancelTransactionResponse("ERROR_SDK_INTERNAL");
            }

            long endTime = System.nanoTime();

            logMethodExecutionDuration(startTime, endTime, "CancelTransactionResponse cancelTransaction");
            // Any reply other than a pinning failure goes to the cancel response parser, which
            // also receives the context.
            return CancelTransactionResponse.populateCancelAuthenticationResponse(context, cancelTransactionResponseString);
        }
        else
        {
            Logger.e("CancelTransactionResponse cancelTransaction", "ERROR_SERVER_UNREACHABLE :: Response is coming empty from the server.", new Throwable().getStackTrace()[0].getLineNumber());
            return new CancelTransactionResponse("ERROR_SERVER_UNREACHABLE");
        }

    }

    /**
     * Checks if PIN set up is done, i.e. whether the master account is present.
     *
     * @return Status of set up done or not.
     */
    public boolean isPinSetUp()
    {
        // A master account in the store marks a completed PIN setup. Activation uses it to decide
        // whether a PIN must be supplied, and auto-enrollment and verifyPin require it.
        return OTPLib.getInstance().getMobile3DSDBStore().isMasterAccountPresent();
    }

    /**
     * Activates single account without a PIN.
     *
     * @param activationRefId Reference Id to verify activation.
     * @param activationCode Activation code to be used from client side.
     * @param serverURL Server Url of the service.
     * @param displayName Display name of the account.
     *
     * @return AccountActivationDetails Object containing response.
     * @see #verifyActivation(String, String, String, String, String)
     */
    public AccountActivationDetails verifyActivation(final String activationRefId, final String activationCode, final String serverURL, final String displayName)
    {
        // With a null PIN the call can end successfully only at the pin-required stage. That
        // happens when the server returns a master account, and the caller then calls setPin.
        // Every other path fails a PIN check.
        return verifyActivation(activationRefId, activationCode, serverURL, displayName, null);
    }

    /**
     * Activates linked accounts without a PIN.
     *
     * @param aActivationRequests Array of activations. This should have activationRefId, activationCode and DisplayName value for each of
     *            linked account
     * @param aiServerURL Server Url of the service.
     *
     * @return AccountsActivationDetails Object containing response.
     * @see #verifyActivation(AccountActivationRequest[], String, String)
     */
    public AccountsActivationDetails verifyActivation(final AccountActivationRequest[] aActivationRequests, final String aiServerURL)
    {

        // With a null PIN this succeeds only before PIN setup. The result then comes from the
        // cache, and the caller completes the activation with setPin(pin).
        return verifyActivation(aActivationRequests, aiServerURL, null);
    }

    /**
     * Activates single account.
     *
     * @param aiActivationRefId Reference Id to verify activation.
     * @param aiActivationCode Activation code to be used from client side.
     * @param aiServerURL Server Url of the service.
     * @param aiDisplayName Display name of the account.
     * @param aiPin : If user pin is available.
     *
     * @return AccountActivationDetails Object containing response. AccountActivationDetails will hold error code in the following cases.
     *         <ul>
     *           <li><b>ERROR_SDK_LIB_NOT_INITIALIZED :: Device parameter is not intialized.</b></li>
     *           <li><b>ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Activation ref Id is empty.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Activation code is empty.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Server URL is empty.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Display name is empty.</b></li>
     *           <li><b>ERROR_DISPLAY_NAME_ALREADY_EXISTS :: Display name already exist.</b></li>
     *           <li><b>ERROR_SERVER_UNREACHABLE :: Response is coming empty from the server.</b></li>
     *           <li><b>ERROR_SERVER_INTERNAL :: Server (or) service internal failure.</b></li>
     *           <li><b>ERROR_PINNING_FAILURE :: Pinning Failure.</b></li>
     *           <li><b>ERROR_SDK_INTERNAL :: Running this operation generated an exception in SDK code.</b></li>
     *           <li><b>ERROR_INCORRECT_PIN_LENGTH :: Invalid pin entered.</b></li>
     *         </ul>
     *         Error codes returned by the server are passed on as well.
     */
    public AccountActivationDetails verifyActivation(final String aiActivationRefId, final String aiActivationCode, final String aiServerURL, final String aiDisplayName, final String aiPin)
    {
        long startTime = System.nanoTime();
        Logger.d("AccountActivationDetails verifyActivation", " Entry");

        try
        {
            // Requires initSALib to have set up the device parameters. An exception from the check
            // itself is reported as ERROR_SDK_INTERNAL.
            if (!DeviceParams.isDeviceParamInitialized())
            {
                Logger.e("AccountActivationDetails verifyActivation", "ERROR_SDK_LIB_NOT_INITIALIZED :: Device parameter is not intialized.", new Throwable().getStackTrace()[0].getLineNumber());
                return new AccountActivationDetails("ERROR_SDK_LIB_NOT_INITIALIZED", aiDisplayName);
            }
        }
        catch (Mobile3DSException e)
        {
            Logger.e("INTIALIZECONTEXT", "SA SDK Init Error." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountActivationDetails("ERROR_SDK_INTERNAL", aiDisplayName);
        }

        // Check for internet connectivity.
        if (!NetworkService.isNetworkAvailable(context))
        {
            Logger.e("AccountActivationDetails verifyActivation", "ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountActivationDetails("ERROR_NETWORK_UNAVAILABLE", aiDisplayName);
        }

        // find the pin setup is done or not
        boolean isMasterPresent = isPinSetUp();

        // check for activation reference id to be empty.
        if (aiActivationRefId == null || aiActivationRefId.isEmpty())
        {
            Logger.e("AccountActivationDetails verifyActivation", "ERROR_INVALID_ARGUMENT :: Activation ref Id is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountActivationDetails("ERROR_INVALID_ARGUMENT", aiDisplayName);
        }

        // check for activation code to be empty.
        if (aiActivationCode == null || aiActivationCode.trim().length() == 0)
        {
            // The activation code is trimmed only for this emptiness check; it is sent exactly as
            // given.
            Logger.e("AccountActivationDetails verifyActivation", "ERROR_INVALID_ARGUMENT :: Activation code is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountActivationDetails("ERROR_INVALID_ARGUMENT", aiDisplayName);

        }

        // Check for service url to be empty.
        if (aiServerURL == null || (aiServerURL.trim().length() == 0 && !Patterns.WEB_URL.matcher(aiServerURL).matches()))
        {
            Logger.e("AccountActivationDetails verifyActivation", "ERROR_INVALID_ARGUMENT :: Server URL is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountActivationDetails("ERROR_INVALID_ARGUMENT", aiDisplayName);

        }

        // Check for account name
        if (aiDisplayName == null || aiDisplayName.isEmpty())
        {
            Logger.e("AccountActivationDetails verifyActivation", "ERROR_INVALID_ARGUMENT :: Display name is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountActivationDetails("ERROR_INVALID_ARGUMENT", aiDisplayName);
        }

        // The PIN is required once the PIN set up is done
        if (isMasterPresent && !isPINValid(aiPin))
        {
            // Once a master account exists, the PIN is needed now, because setPin provisions the
            // new credentials with it straight away. Before setup the PIN may be absent, and the
            // server reply then decides whether one is requested.
            Logger.e("AccountActivationDetails verifyActivation", "ERROR_INCORRECT_PIN_LENGTH :: Invalid pin entered.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountActivationDetails("ERROR_INCORRECT_PIN_LENGTH", aiDisplayName);
        }

        // Check if the same display name is available in DB
        if (isDisplayNameAlreadyExist(aiDisplayName))
        {
            // Display names are compared case-insensitively against every stored account, so Card
            // and card clash.
            Logger.e("AccountActivationDetails verifyActivation", "ERROR_DISPLAY_NAME_ALREADY_EXISTS :: Display name already exist.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountActivationDetails("ERROR_DISPLAY_NAME_ALREADY_EXISTS", aiDisplayName);
        }

        // activation code is stored in Static variable
        actCode = aiActivationCode;
        String strServerResponse;
        String mobile3dsRequestString;

        try
        {
            // actCode, set just above, outlives this call. setPin(accountId, pin) uses it to fetch
            // credentials, possibly in a later call once the user has chosen a PIN.
            mobile3dsRequestString = Mobile3DSRequestHelper.createAccountActivationRequest(aiActivationRefId, aiActivationCode, isMasterPresent);

            strServerResponse = ServerConnection.postRequest(aiServerURL + ACTIVATION_URI, mobile3dsRequestString);
        }
        catch (Mobile3DSException e)
        {
            Logger.e("SERVERRESPONSE", "Don't get the server response." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountActivationDetails("ERROR_SDK_INTERNAL", aiDisplayName);
        }

        // Only null counts as unreachable here. An empty string goes on to the JSON parse below
        // and is reported as ERROR_SDK_INTERNAL.
        if (strServerResponse == null)
        {
            Logger.e("AccountActivationDetails verifyActivation", "ERROR_SERVER_UNREACHABLE :: Response is coming empty from the server.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountActivationDetails("ERROR_SERVER_UNREACHABLE", aiDisplayName);
        }

        JSONObject responseJsonObject;
        try
        {
            responseJsonObject = new JSONObject(strServerResponse);
            if (responseJsonObject.has("status") && responseJsonObject.getString("status").equals("FAILURE"))
            {

                if (responseJsonObject.getString("error_code").equals("ERROR_PINNING_FAILURE"))
                {
                    Logger.e("AccountActivationDetails verifyActivation", "ERROR_PINNING_FAILURE :: Pinning Failure.", new Throwable().getStackTrace()[0].getLineNumber());
                    // A pinning failure returns an empty display name, while the other errors echo
                    // the requested one.
                    return new AccountActivationDetails("ERROR_PINNING_FAILURE", "");
                }
            }
        }
        catch (JSONException e)
        {
            Logger.e("SERVERRESPONSE", "Exception occurred: " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountActivationDetails("ERROR_SDK_INTERNAL", "");
        }

        // The parsed reply is stored statically so setPin(accountId, pin) can finish this
        // activation. It replaces any unfinished earlier activation.
        accountActivationResponse = AccountActivationResponse.populateAccountActivationResponse(strServerResponse, aiServerURL, aiDisplayName, null);

        // A missing status is set to FAILURE, so it takes the failure branch, which reports the
        // server's error code or ERROR_SERVER_INTERNAL.
        if (accountActivationResponse.getStatus() == null || accountActivationResponse.getStatus().isEmpty())
        {
            accountActivationResponse.setStatus("FAILURE");
        }

        if (accountActivationResponse.getStatus().equals("SUCCESS"))
        {
            // we need to check user account exist or not
            Mobile3DSAccount user = accountActivationResponse.getUserAccount();
            if (user == null)
            {
                Logger.e("AccountActivationDetails verifyActivation", "ERROR_SERVER_INTERNAL :: User account is empty.", new Throwable().getStackTrace()[0].getLineNumber());
                return new AccountActivationDetails("ERROR_SERVER_INTERNAL", aiDisplayName);

            }
            else
            {
                // When the reply contains a master account, activation stops here with pinRequired
                // set. The caller must call setPin with the returned account ID, which uses the
                // stored reply and actCode to create both the master and user credentials.
                if (accountActivationResponse.getMasterAccount() != null)
                {
                    AccountActivationDetails masterDetails = new AccountActivationDetails(accountActivationResponse.getStatus(), accountActivationResponse.getUserAccount().getDisplayName(), accountActivationResponse
                            .getUserAccount().getAccountId());
                    masterDetails.setPinRequired(true);
                    return masterDetails;

                }
                else
                {
                    String lAccId = accountActivationResponse.getUserAccount().getAccountId();

                    // Without a master account, the activation completes now with the supplied
                    // PIN: setPin provisions the credentials and sends the acknowledgement to the
                    // server.
                    ActivationAcknowledgementResponse setPinResponse = setPin(lAccId, aiPin);
                    // send account details to client application
                    if (setPinResponse == null)
                    {
                        Logger.e("AccountActivationDetails verifyActivation", "ERROR_SERVER_UNREACHABLE :: Account activation response is coming empty from the server.", new Throwable().getStackTrace()[0].getLineNumber());
                        return new AccountActivationDetails("ERROR_SERVER_UNREACHABLE", aiDisplayName);
                    }
                    // The result carries the acknowledgement's status with the display name and
                    // new account ID.
                    return new AccountActivationDetails(setPinResponse.getStatus(), aiDisplayName, lAccId);

                }
            }
        }
        else if (accountActivationResponse.getStatus().equals("FAILURE"))
        {
            String errCode = accountActivationResponse.getErrorCode();

            // A null or empty server error code is replaced by ERROR_SERVER_INTERNAL.
            errCode = (null != errCode && !"".equals(errCode)) ? errCode : "ERROR_SERVER_INTERNAL";

            Logger.e("AccountActivationDetails verifyActivation", "ERROR_SERVER_INTERNAL :: Account activation response is status is Failure.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountActivationDetails(errCode, aiDisplayName);
        }

        // Reached only when the status is neither SUCCESS nor FAILURE, which is reported as
        // ERROR_SERVER_INTERNAL.
        long endTime = System.nanoTime();

        logMethodExecutionDuration(startTime, endTime, "AccountActivationDetails verifyActivation");

        // Request not processed due to internal error
        return new AccountActivationDetails("ERROR_SERVER_INTERNAL", aiDisplayName);
    }

    /**
     * Activates linked accounts. Notifies server with activation status for each account when the PIN set up is done.
     *
     * @param aActivationRequests Array of activations. This should have activationRefId, activationCode and DisplayName value for each of
     *            linked account
     * @param aiServerURL Server Url of the service.
     * @param aiPin : If user pin is available.
     *
     * @return AccountsActivationDetails Object containing response. AccountsActivationDetails status will give equivalent one constant if
     *         failure occurs. Refer AccountsActivationDetails.
     */
    public AccountsActivationDetails verifyActivation(final AccountActivationRequest[] aActivationRequests, final String aiServerURL, final String aiPin)
    {

        long startTime = System.nanoTime();
        Logger.d("AccountsActivationDetails verifyActivation MultipleAccounts", " Entry");

        try
        {
            if (!DeviceParams.isDeviceParamInitialized())
            {
                Logger.e("AccountsActivationDetails verifyActivation MultipleAccounts", "ERROR_SDK_LIB_NOT_INITIALIZED :: Device parameter is not intialized.", new Throwable().getStackTrace()[0].getLineNumber());
                return new AccountsActivationDetails("ERROR_SDK_LIB_NOT_INITIALIZED");
            }
        }
        catch (Mobile3DSException e)
        {
            Logger.e("INTIALIZE", "SA SDK Init Error." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountsActivationDetails("ERROR_SDK_INTERNAL");
        }

        // Check for internet connectivity.
        if (!NetworkService.isNetworkAvailable(context))
        {
            Logger.e("AccountsActivationDetails verifyActivation MultipleAccounts", "ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountsActivationDetails("ERROR_NETWORK_UNAVAILABLE");
        }

        // check for activation Requests to be empty.
        if (aActivationRequests == null)
        {
            Logger.e("AccountsActivationDetails verifyActivation MultipleAccounts", "ERROR_INVALID_ACTIVATION_PARAMS :: Request parameter is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountsActivationDetails("ERROR_INVALID_ACTIVATION_PARAMS");
        }
        // Check for server url to be empty.
        if (TextUtils.isEmpty(aiServerURL))
        {
            Logger.e("AccountsActivationDetails verifyActivation MultipleAccounts", "ERROR_INVALID_SERVER_URL :: ServerUrl parameter is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountsActivationDetails("ERROR_INVALID_SERVER_URL");
        }
        // check each request is valid or not
        if (!isValidActivationRequest(aActivationRequests))
        {
            Logger.e("AccountsActivationDetails verifyActivation MultipleAccounts", "ERROR_INVALID_ARGUMENT :: Invalid activation request.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountsActivationDetails("ERROR_INVALID_ARGUMENT");

        }

        // find the pin setup is done or not
        boolean isMasterPresent = isPinSetUp();

        // The PIN is required once the PIN set up is done
        if (isMasterPresent && !isPINValid(aiPin))
        {
            // As with a single activation, a valid PIN is required once setup is done, because the
            // accounts are provisioned within this call.
            Logger.e("AccountsActivationDetails verifyActivation MultipleAccounts", "ERROR_INCORRECT_PIN_LENGTH :: Entered PIN is invalid.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountsActivationDetails("ERROR_INCORRECT_PIN_LENGTH");
        }

        // The first request whose display name already exists aborts the whole batch before any
        // server call, and only that request is reported as failed.
        for (int i = 0; i < aActivationRequests.length; i++)
        {
            // Check if the same display name is available in DB
            if (isDisplayNameAlreadyExist(aActivationRequests[i].getDisplayName()))
            {
                List<ActivationResponse> activationResponses = new ArrayList<>();
                activationResponses.add(new ActivationResponse("FAILURE", aActivationRequests[i].getDisplayName(), null, "ERROR_DISPLAY_NAME_ALREADY_EXISTS", aActivationRequests[i]
                        .getActivationRefId()));
                return new AccountsActivationDetails(activationResponses);
            }
        }

        String responseData;
        String mobile3dsRequestString;

        try
        {
            // All requests go in one call to the linked-activation endpoint on the single server
            // given, with the setup flag read above.
            mobile3dsRequestString = Mobile3DSRequestHelper.createBulkAccountActivationRequest(aActivationRequests, isMasterPresent);
            responseData = ServerConnection.postRequest(aiServerURL + LINKED_ACCOUNT_ACTIVATION_URI, mobile3dsRequestString);
        }
        catch (Mobile3DSException e)
        {
            Logger.e("JSONRESPONSE", "Don't get the responseJsonObject." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountsActivationDetails("ERROR_SDK_INTERNAL");
        }

        // Both null and empty replies count as unreachable here.
        if (!isValidString(responseData))
        {
            Logger.e("AccountsActivationDetails verifyActivation MultipleAccounts", "ERROR_SERVER_UNREACHABLE :: Response is coming empty from the server.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountsActivationDetails("ERROR_SERVER_UNREACHABLE");
        }

        JSONObject responseJsonObject;
        try
        {
            responseJsonObject = new JSONObject(responseData);
            if (responseJsonObject.has("status") && responseJsonObject.getString("status").equals("FAILURE"))
            {

                if (responseJsonObject.getString("error_code").equals("ERROR_PINNING_FAILURE"))
                {
                    Logger.e("AccountsActivationDetails verifyActivation MultipleAccounts", "ERROR_PINNING_FAILURE :: Pinning Failure.", new Throwable().getStackTrace()[0].getLineNumber());
                    return new AccountsActivationDetails("ERROR_PINNING_FAILURE");
                }
            }
        }
        catch (JSONException e)
        {
            Logger.e("SERVERRESPONSE", "Exception occurred: " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountsActivationDetails("ERROR_SDK_INTERNAL");
        }

        ActivationResponseCache cacheResponse;
        try
        {
            // Prepare response object.
            cacheResponse = ActivationResponseCache.populateAccountActivationCache(responseData, aiServerURL, aActivationRequests);

            // The cache, built from the reply and the original requests, is kept statically for
            // setPin(pin). It is stored before the null check below, so a null result also clears
            // any earlier cache.
            activationResponseCache = cacheResponse;
        }
        catch (JSONException e)
        {
            Logger.e("SERVERRESPONSE", "Don't get the server response." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountsActivationDetails("ERROR_SDK_INTERNAL");
        }

        if (cacheResponse == null)
        {
            Logger.e("AccountsActivationDetails verifyActivation MultipleAccounts", "ERROR_SERVER_INTERNAL :: Activationresponse cache is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountsActivationDetails("ERROR_SERVER_INTERNAL");
        }

        // When setup is already done, provisioning and acknowledgement run now with the validated
        // PIN. Requests the server rejected are reported from the cache and merged with the
        // acknowledgement results.
        if (isMasterPresent)
        {
            AccountsActivationDetails accountActivationsResponse = AccountsActivationDetails.populateFailedActivationDetails(cacheResponse);
            List<ActivationAcknowledgementResponse> setPinResponse = setPin(aiPin);
            long endTime = System.nanoTime();

            logMethodExecutionDuration(startTime, endTime, "AccountsActivationDetails verifyActivation MultipleAccounts");
            return accountActivationsResponse.mergeActivationAckResponse(setPinResponse);
        }

        // Before PIN setup nothing is provisioned here; the caller completes the activation with
        // setPin(pin), which reads the cache stored above.
        long endTime = System.nanoTime();
        logMethodExecutionDuration(startTime, endTime, "AccountsActivationDetails verifyActivation MultipleAccounts");
        // send account details to client application
        return new AccountsActivationDetails(activationResponseCache);
    }

    private boolean isValidActivationRequest(final AccountActivationRequest[] aActivationRequests)
    {
        // Every element is checked even after one fails, and an empty array yields true.
        boolean isValid = true;
        for (AccountActivationRequest lActivationRequest : aActivationRequests)
        {
            isValid &= isValidActivationRequest(lActivationRequest);
        }
        return isValid;
    }

    private boolean isValidActivationRequest(final AccountActivationRequest aActivationRequest)
    {
        if (aActivationRequest == null)
        {
            return false;
        }
        // Code, reference ID and display name must all be non-null and non-empty.
        return isValidString(aActivationRequest.getActivationCode()) && isValidString(aActivationRequest.getActivationRefId()) && isValidString(aActivationRequest.getDisplayName());
    }

    private boolean isValidString(final String param)
    {

        // Whitespace-only strings count as valid here, unlike the trimmed checks used for some
        // arguments elsewhere.
        if ((param == null) || param.isEmpty())
        {
            return false;
        }
        return true;
    }

    /**
     *
     * This method is used for Account Deletion
     *
     * @param account Account Details object.
     *
     * @return AccountDeletionResponse Object containing response. AccountDeletionResponse will holds equivalent one constant if failure
     *         occurs.
     *         <ul>
     *           <li><b>ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Account Id is empty.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Account Type is empty.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Account is empty.</b></li>
     *           <li><b>ERROR_ACCOUNT_NOT_FOUND :: Invalid Account not present in Mobile3DSAccounts DB.</b></li>
     *           <li><b>ERROR_PINNING_FAILURE :: Pinning Failure.</b></li>
     *           <li><b>ERROR_SDK_INTERNAL :: Running this operation generated an exception in SDK code.</b></li>
     *           <li><b>FAILURE :: Card deletion response is empty.</b></li>
     *         </ul>
     * @see AccountDeletionResponse
     */

    public AccountDeletionResponse deleteAccount(final AccountDetails account)
    {
        long startTime = System.nanoTime();
        Logger.d("AccountDeletionResponse deleteAccount", " Entry");

        if (!NetworkService.isNetworkAvailable(context))
        {
            Logger.e("AccountDeletionResponse deleteAccount", "ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountDeletionResponse("ERROR_NETWORK_UNAVAILABLE");
        }

        if (account == null)
        {
            Logger.e("AccountDeletionResponse deleteAccount", "ERROR_INVALID_ARGUMENT :: Account is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountDeletionResponse("ERROR_INVALID_ARGUMENT");
        }

        // Null/Empty Check for account id
        if (account.getAccountId() == null || account.getAccountId().trim().length() == 0)
        {
            Logger.e("AccountDeletionResponse deleteAccount", "ERROR_INVALID_ARGUMENT :: Account Id is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountDeletionResponse("ERROR_INVALID_ARGUMENT");
        }
        // Null/Empty Check for account type
        if (account.getAccountType() == null || account.getAccountType().trim().length() == 0)
        {
            Logger.e("AccountDeletionResponse deleteAccount", "ERROR_INVALID_ARGUMENT :: Account Type is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountDeletionResponse("ERROR_INVALID_ARGUMENT");
        }

        // Check the account exists in DB
        final Mobile3DSDBStore oTPDatabase = (Mobile3DSDBStore) OTPLib.getInstance().getStore();
        // The account must exist locally, because its server URL, credential profiles and
        // organisation name are what build the deletion request.
        Mobile3DSAccount mobile3DSAccountSaved = oTPDatabase.loadMobile3DSAccount(account.getAccountId(), account.getAccountType());
        if (mobile3DSAccountSaved == null)
        {
            Logger.e("AccountDeletionResponse deleteAccount", "ERROR_ACCOUNT_NOT_FOUND :: Invalid Account not present in Mobile3DSAccounts DB.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountDeletionResponse("ERROR_ACCOUNT_NOT_FOUND");
        }

        String deletionString;

        try
        {

            // The server is asked first, and local data is removed only after it answers SUCCESS.
            deletionString = ServerConnection.postRequest(mobile3DSAccountSaved.getServerURL() + DELETE_ACCOUNT_URI, Mobile3DSRequestHelper.createAccountDeletionRequest(account.getAccountId(), account.getAccountType(), mobile3DSAccountSaved.getDevice_cred_profile(), mobile3DSAccountSaved.getUser_cred_profile(), mobile3DSAccountSaved.getOrgName()));

        }
        catch (Mobile3DSException e)
        {
            Logger.e("CARDDELETION", "Card deletion string doesn't contatin any value." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new AccountDeletionResponse("ERROR_SDK_INTERNAL");
        }

        if (deletionString != null && !deletionString.isEmpty())
        {

            JSONObject responseJsonObject;
            try
            {
                responseJsonObject = new JSONObject(deletionString);
                if (responseJsonObject.has("status") && responseJsonObject.getString("status").equals("FAILURE"))
                {

                    if (responseJsonObject.getString("error_code").equals("ERROR_PINNING_FAILURE"))
                    {
                        Logger.e("AccountDeletionResponse deleteAccount", "ERROR_PINNING_FAILURE :: Pinning Failure.", new Throwable().getStackTrace()[0].getLineNumber());
                        return new AccountDeletionResponse("ERROR_PINNING_FAILURE");
                    }
                }
            }
            catch (JSONException e)
            {
                Logger.e("SERVERRESPONSE", "Exception occurred: " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                return new AccountDeletionResponse("ERROR_SDK_INTERNAL");
            }

            // prepare the card deletion response object
            AccountDeletionResponse cardDeletionResponse = AccountDeletionResponse.populateResponse(deletionString, account.getDisplayName());

            // check the deletionResponse is null or not
            if (cardDeletionResponse == null)
            {
                Logger.e("AccountDeletionResponse deleteAccount", "ERROR_SERVER_UNREACHABLE :: Delete response is coming empty from the server.", new Throwable().getStackTrace()[0].getLineNumber());
                return new AccountDeletionResponse("ERROR_SERVER_UNREACHABLE");

            }
            else
            {
                // A reply whose status is not SUCCESS is returned as parsed, and the local
                // account, credentials and device PIN stay in place.
                if (!cardDeletionResponse.getStatus().equals("SUCCESS"))
                {
                    return cardDeletionResponse;
                }

            }

            // remove credential if deletion response of account is giving success.
            if (mobile3DSAccountSaved.getDeviceCredential() != null)
            {
                // Both OTP credentials are removed before the database row. If the row delete then
                // fails, the response keeps the server's SUCCESS status with
                // ERROR_INTERNAL_READWRITE set as its error code, and the device PIN entry is
                // kept.
                AOTPHelper.deleteAccount(mobile3DSAccountSaved.getDeviceCredential());
            }
            if (mobile3DSAccountSaved.getUserCredential() != null)
            {
                AOTPHelper.deleteAccount(mobile3DSAccountSaved.getUserCredential());
            }
            // remove the account from the mobile3DS DB
            if (!oTPDatabase.deleteAccount(account.getAccountId(), account.getAccountType()))
            {
                cardDeletionResponse.setErrorCode("ERROR_INTERNAL_READWRITE");
                Logger.e("AccountDeletionResponse deleteAccount", "ERROR_INTERNAL_READWRITE :: Deletion of the account in M3DS DB is not successful.", new Throwable().getStackTrace()[0].getLineNumber());
                return cardDeletionResponse;
            }

            // Removing entry of the account id from the Device pin Database
            DevicePinDataBase.remove(context, account.getAccountId());

            long endTime = System.nanoTime();

            logMethodExecutionDuration(startTime, endTime, "AccountDeletionResponse deleteAccount");
            return cardDeletionResponse;
        }
        else
        {
            Logger.e("AccountDeletionResponse deleteAccount", "FAILURE :: Card deletion response is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            // An empty deletion reply is reported as plain FAILURE, not ERROR_SERVER_UNREACHABLE.
            return new AccountDeletionResponse("FAILURE");
        }
    }

    /**
     *
     * This method is used for setting of the PIN during activation
     *
     * @param aiAccountId Account ID based on which Account activation has to be done
     * @param aiPIN PIN to be used for account activation
     *
     * @return ActivationAcknowledgementResponse Object containing response. ActivationAcknowledgementResponse will holds equivalent one
     *         constant if failure occurs.
     *         <ul>
     *           <li><b>ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.</b></li>
     *           <li><b>ERROR_ACCOUNT_NOT_FOUND :: Account not found.</b></li>
     *           <li><b>ERROR_INCORRECT_PIN_LENGTH :: Invalid PIN entered.</b></li>
     *           <li><b>ERROR_INTERNAL_READWRITE :: DeviceAccount or user account is empty.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: PIN is empty.</b></li>
     *           <li><b>ERROR_SERVER_UNREACHABLE :: Acknowledgement response is empty.</b></li>
     *           <li><b>ERROR_PINNING_FAILURE :: Pinning Failure.</b></li>
     *           <li><b>ERROR_SDK_INTERNAL :: Running this operation generated an exception in SDK code.</b></li>
     *         </ul>
     * @see ActivationAcknowledgementResponse
     */

    public ActivationAcknowledgementResponse setPin(final String aiAccountId, final String aiPIN)
    {
        long startTime = System.nanoTime();
        Logger.d("ActivationAcknowledgementResponse setPin", " Entry");
        // The display name echoed in every error comes from the pending activation, if there is
        // one.
        String aiDisplayName = accountActivationResponse != null ? accountActivationResponse.getUserAccount().getDisplayName() : null;

        if (!NetworkService.isNetworkAvailable(context))
        {
            Logger.e("ActivationAcknowledgementResponse setPin", "ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.", new Throwable().getStackTrace()[0].getLineNumber());
            return new ActivationAcknowledgementResponse("ERROR_NETWORK_UNAVAILABLE", aiDisplayName);
        }

        // Only the account returned by the latest single activation or auto-enroll activation can
        // be completed; any other ID is reported as not found.
        if (accountActivationResponse == null || !accountActivationResponse.getUserAccount().getAccountId().equals(aiAccountId))
        {
            Logger.e("ActivationAcknowledgementResponse setPin", "ERROR_ACCOUNT_NOT_FOUND :: Account not found.", new Throwable().getStackTrace()[0].getLineNumber());
            return new ActivationAcknowledgementResponse("ERROR_ACCOUNT_NOT_FOUND", aiDisplayName);

        }

        // check the PIN Length
        if (!isPINValid(aiPIN))
        {
            Logger.e("ActivationAcknowledgementResponse setPin", "ERROR_INCORRECT_PIN_LENGTH :: Invalid PIN entered.", new Throwable().getStackTrace()[0].getLineNumber());
            return new ActivationAcknowledgementResponse("ERROR_INCORRECT_PIN_LENGTH", aiDisplayName);
        }

        boolean isFailureWhileGetCredential = false;
        // A master account in the pending reply means this PIN also creates the master credential,
        // and success then records the PIN-based modalities.
        boolean isMasterActivation = accountActivationResponse.getMasterAccount() != null ? true : false;

        if (isMasterActivation)
        {
            try
            {
                // get credential with user pin
                Account masterAccount;
                String masterUserCredential = accountActivationResponse.getMasterAccount().getUserCredential();
                String serverURL = accountActivationResponse.getMasterAccount().getServerURL();

                // The master's user credential is fetched from the master's server with the stored
                // activation code and the PIN's bytes.
                masterAccount = AOTPHelper.getAccount(masterUserCredential, serverURL, actCode, aiPIN.getBytes());
                Mobile3DSAccount tm = accountActivationResponse.getMasterAccount();
                tm.setUserAccount(masterAccount);
                // The credential ID from the OTP library replaces the server token in the account
                // before the account is saved.
                if (null != masterAccount)
                {
                    tm.setUserCredential(masterAccount.getId());
                }

                boolean loadUAStatus = AOTPHelper.saveAccount(tm);
                // A failed master save marks the activation as failed. The user account is then
                // skipped, and the acknowledgement below tells the server that provisioning
                // failed.
                isFailureWhileGetCredential = !loadUAStatus;

            }
            catch (Mobile3DSException e)
            {
                Logger.e("MASTERACCOUNT", "Don't get the master account value." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());

                isFailureWhileGetCredential = true;
            }
        }
        if (!isFailureWhileGetCredential)
        {
            // get credential
            Account deviceCredentialAccount = null, userCredentialAccount = null;
            String deviceCredReqPayloadData = null;
            String deviceCredentialToken = accountActivationResponse.getUserAccount().getDeviceCredential();
            String userCredentialToken = accountActivationResponse.getUserAccount().getUserCredential();

            try
            {
                if (null != deviceCredentialToken)
                {
                    // The device credential is protected by a random PIN that the user never
                    // enters. It is saved below so authenticateUsingConsent can use it for
                    // device-credential transactions.
                    String devicePin = RandomUtil.getRandomPin(6);

                    deviceCredentialAccount = AOTPHelper.getAccount(deviceCredentialToken, accountActivationResponse.getUserAccount().getServerURL(), actCode, devicePin.getBytes());

                    deviceCredReqPayloadData = devicePin;
                }
                if (null != userCredentialToken)
                {
                    if (aiPIN == null || 0 == aiPIN.trim().length())
                    {
                        return new ActivationAcknowledgementResponse("ERROR_INVALID_ARGUMENT", aiDisplayName);
                    }

                    userCredentialAccount = AOTPHelper.getAccount(userCredentialToken, accountActivationResponse.getUserAccount().getServerURL(), actCode, aiPIN.getBytes());
                }
            }
            catch (Mobile3DSException e)
            {
                Logger.e("CREDENTIAL", "Don't get the credentials." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                // A credential fetch failure removes the master just saved, so no master is left
                // without its user account.
                if (isMasterActivation)
                    deleteSilent(accountActivationResponse.getMasterAccount());
                return new ActivationAcknowledgementResponse("ERROR_INTERNAL_READWRITE", aiDisplayName);
            }

            // Fails when no credential came back at all, or when a token the server sent produced
            // no credential.
            if ((null == deviceCredentialAccount) && (null == userCredentialAccount))
            {
                Logger.e("ActivationAcknowledgementResponse setPin", "ERROR_INTERNAL_READWRITE :: DeviceAccount is empty.", new Throwable().getStackTrace()[0].getLineNumber());
                if (isMasterActivation)
                    deleteSilent(accountActivationResponse.getMasterAccount());
                return new ActivationAcknowledgementResponse("ERROR_INTERNAL_READWRITE", aiDisplayName);
            }
            else if ((null != deviceCredentialToken && null == deviceCredentialAccount) || (null != userCredentialToken && userCredentialAccount == null))
            {
                Logger.e("ActivationAcknowledgementResponse setPin", "ERROR_INTERNAL_READWRITE :: DeviceAccount or user account is empty.", new Throwable().getStackTrace()[0].getLineNumber());
                if (isMasterActivation)
                    deleteSilent(accountActivationResponse.getMasterAccount());
                return new ActivationAcknowledgementResponse("ERROR_INTERNAL_READWRITE", aiDisplayName);
            }

            // The fetched credentials and their IDs replace the server tokens, and a credential
            // that was not issued is stored as null.
            accountActivationResponse.getUserAccount().setDeviceAccount(deviceCredentialAccount);
            accountActivationResponse.getUserAccount().setUserAccount(userCredentialAccount);

            if (null != deviceCredentialAccount)
            {
                accountActivationResponse.getUserAccount().setDeviceCredential(deviceCredentialAccount.getId());
            }
            else
            {
                accountActivationResponse.getUserAccount().setDeviceCredential(null);
            }

            if (null != userCredentialAccount)
            {
                accountActivationResponse.getUserAccount().setUserCredential(userCredentialAccount.getId());
            }
            else
            {
                accountActivationResponse.getUserAccount().setUserCredential(null);
            }

            if (deviceCredReqPayloadData != null)
            {
                // The device PIN is saved before the account itself, keyed by account ID.
                DevicePinDataBase.save(context, accountActivationResponse.getUserAccount().getAccountId(), deviceCredReqPayloadData);
            }

            // A failed save of the user account is folded into the failure flag and removes the
            // master account as well.
            boolean loadUAStatus = AOTPHelper.saveAccount(accountActivationResponse.getUserAccount());

            isFailureWhileGetCredential |= !loadUAStatus;

            // Remove the master account if saving failed.
            if (accountActivationResponse.getMasterAccount() != null && isFailureWhileGetCredential)
            {
                deleteSilent(accountActivationResponse.getMasterAccount());
            }
        }

        ActivationAcknowledgementResponse activationAcknowledgementResponse;

        String acknowledgementResponseString;

        try
        {
            // The acknowledgement is sent even after a local failure, with the failure flag, so
            // the server learns the outcome. The transaction and auto-enroll IDs from the pending
            // reply go with it.
            acknowledgementResponseString = ServerConnection.postRequest(accountActivationResponse.getUserAccount().getServerURL() + ACKNOWLEDGEMENT_URI, Mobile3DSRequestHelper.createAccountActivationAcknowledgementRequest(
                    accountActivationResponse.getUserAccount(), accountActivationResponse.getMasterAccount(), isFailureWhileGetCredential, accountActivationResponse.getSaTransactionId(), accountActivationResponse
                            .getAutoEnrollId()));

        }
        catch (Mobile3DSException e)
        {
            // If the request cannot be built, everything saved by this call is removed.
            if (isMasterActivation)
            {
                deleteSilent(accountActivationResponse.getMasterAccount());
            }
            deleteSilent(accountActivationResponse.getUserAccount());
            Logger.e("JSONRESPONSE", "Don't get the response." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new ActivationAcknowledgementResponse("ERROR_SDK_INTERNAL", aiDisplayName);
        }

        // An empty reply after local success removes the newly saved accounts, so the device does
        // not keep accounts the server never confirmed.
        if (((acknowledgementResponseString == null || acknowledgementResponseString.isEmpty()) && !isFailureWhileGetCredential))
        {
            try
            {
                if (isMasterActivation)
                {
                    deleteSilent(accountActivationResponse.getMasterAccount());
                }
                deleteSilent(accountActivationResponse.getUserAccount());
            }
            catch (Exception e)
            {
                Logger.e("DELETEACCOUNT", "During deletion exception." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                return new ActivationAcknowledgementResponse("ERROR_INTERNAL_READWRITE", aiDisplayName);
            }
            return new ActivationAcknowledgementResponse("ERROR_SERVER_UNREACHABLE", aiDisplayName);
        }

        JSONObject responseJsonObject;
        try
        {
            responseJsonObject = new JSONObject(acknowledgementResponseString);
            if (responseJsonObject.has("status") && responseJsonObject.getString("status").equals("FAILURE"))
            {

                if (responseJsonObject.getString("error_code").equals("ERROR_PINNING_FAILURE"))
                {
                    Logger.e("ActivationAcknowledgementResponse setPin", "ERROR_PINNING_FAILURE :: Pinning Failure.", new Throwable().getStackTrace()[0].getLineNumber());
                    return new ActivationAcknowledgementResponse("ERROR_PINNING_FAILURE");
                }
            }
        }
        catch (JSONException e)
        {
            Logger.e("SERVERRESPONSE", "Exception occurred: " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new ActivationAcknowledgementResponse("ERROR_SDK_INTERNAL");
        }

        activationAcknowledgementResponse = ActivationAcknowledgementResponse.populateCardActivationAcknowledgementResponse(acknowledgementResponseString, accountActivationResponse.getUserAccount().getDisplayName(), accountActivationResponse
                .getUserAccount().getAccountId());

        // in this case is account activation is failed after creating account will remove both master and user credential.
        if (activationAcknowledgementResponse.getStatus() != null && activationAcknowledgementResponse.getStatus().equals("FAILURE") && !isFailureWhileGetCredential)
        {
            // A FAILURE acknowledgement after local success removes the newly saved accounts, but
            // the parsed FAILURE response is still returned to the caller.
            try
            {
                if (isMasterActivation)
                {
                    deleteSilent(accountActivationResponse.getMasterAccount());
                }
                deleteSilent(accountActivationResponse.getUserAccount());
            }
            catch (Exception e)
            {
                Logger.e("DELETEACCOUNT", "During deletion exception." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());

                return new ActivationAcknowledgementResponse("ERROR_SDK_INTERNAL", aiDisplayName);
            }

        }

        // Activation is completed here, removing accountActivationResponse.
        accountActivationResponse = null;

        // The pending activation has just been cleared, so calling setPin again reports
        // ERROR_ACCOUNT_NOT_FOUND, whereas the earlier returns keep it for a retry. Modalities are
        // recorded only for a fully successful master activation.
        if (isMasterActivation && !isFailureWhileGetCredential && activationAcknowledgementResponse.getStatus().equals("SUCCESS"))
        {
            upsertAuthenticationModalities(aiPIN);
        }

        long endTime = System.nanoTime();

        logMethodExecutionDuration(startTime, endTime, "ActivationAcknowledgementResponse setPin");

        return activationAcknowledgementResponse;
    }

    /**
     * Fetches only the user credential for a master account and saves it. Returns false when an
     * argument is missing or empty, when the account has no user credential token, or when the
     * fetch or save fails.
     */
    private boolean provisionMasterAccount(final Mobile3DSAccount account, final String url, final String activationCode, final String pin)
    {

        if (null != account && isValidString(url) && isValidString(activationCode) && isValidString(pin))
        {
            boolean result = true;
            Account oTPUserAccount = null;
            String userPin = pin;

            try
            {
                if (isValidString(account.getUserCredential()))
                {
                    oTPUserAccount = AOTPHelper.getAccount(account.getUserCredential(), url, activationCode, userPin.getBytes());
                    account.setUserCredential(oTPUserAccount.getId());
                }

                if (oTPUserAccount == null)
                {
                    return false;
                }
                else
                {

                    result = AOTPHelper.saveAccount(account);
                }
            }
            catch (Mobile3DSException e)
            {
                Logger.e("AOTP", "Don't get the account." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                result = false;
            }

            return result;
        }
        return false;
    }

    /**
     * Fetches the user credential with the user's PIN and the device credential with a random
     * device PIN, then saves the account if at least one credential came back. A credential that
     * was not issued is stored as null.
     */
    private boolean provisionAccount(final Mobile3DSAccount account, final String url, final String activationCode, final String pin)
    {

        if (null != account && isValidString(url) && isValidString(activationCode) && isValidString(pin))
        {
            boolean result = true;

            Account oTPUserAccount = null, deviceAccount = null;

            String devicePin = null;
            try
            {
                if (isValidString(account.getUserCredential()))
                {
                    oTPUserAccount = AOTPHelper.getAccount(account.getUserCredential(), url, activationCode, pin.getBytes());
                    account.setUserCredential(oTPUserAccount.getId());
                }

                if (isValidString(account.getDeviceCredential()))
                {
                    devicePin = RandomUtil.getRandomPin(6);
                    deviceAccount = AOTPHelper.getAccount(account.getDeviceCredential(), url, activationCode, devicePin.getBytes());
                    account.setDeviceCredential(deviceAccount.getId());
                    // The device PIN is saved as soon as the device credential exists, before the
                    // account save below is known to succeed.
                    DevicePinDataBase.save(context, account.getAccountId(), devicePin);

                }

                if ((oTPUserAccount == null) && (deviceAccount == null))
                {
                    return false;
                }
                else
                {

                    if (oTPUserAccount == null)
                    {
                        account.setUserCredential(null);
                    }
                    if (deviceAccount == null)
                    {
                        account.setDeviceCredential(null);
                    }
                    result = AOTPHelper.saveAccount(account);

                }

            }
            catch (Mobile3DSException e)
            {
                Logger.e("AOTP", "Don't get the account." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                result = false;
            }

            return result;

        }
        return false;
    }

    /**
     *
     * This method is used for setting of the PIN during linked account activation
     *
     * @param pin PIN to be used for account activation
     *
     * @return List<ActivationAcknowledgementResponse> Object containing response. ActivationAcknowledgementResponse will holds equivalent
     *         one constant if failure occurs.
     *         <ul>
     *           <li><b>ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.</b></li>
     *           <li><b>ERROR_INVALID_PIN :: Invalid pin entered.</b></li>
     *           <li><b>ERROR_INTERNAL_READWRITE :: Provisioning Error.</b></li>
     *           <li><b>error_invalid_request :: Invalid Request.</b></li>
     *           <li><b>ERROR_PINNING_FAILURE :: Pinning Failure.</b></li>
     *           <li><b>ERROR_SDK_INTERNAL :: Running this operation generated an exception in SDK code.</b></li>
     *         </ul>
     *         Please note, it is not exhaustive.
     * @see ActivationAcknowledgementResponse
     */
    public List<ActivationAcknowledgementResponse> setPin(final String pin)
    {
        long startTime = System.nanoTime();
        Logger.d("List<ActivationAcknowledgementResponse> setPin", " Entry");

        List<ActivationAcknowledgementResponse> response = new ArrayList<>();

        if (!NetworkService.isNetworkAvailable(context))
        {
            Logger.e("List<ActivationAcknowledgementResponse> setPin", "ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.", new Throwable().getStackTrace()[0].getLineNumber());
            ActivationAcknowledgementResponse activationAcknowledgementResponse = new ActivationAcknowledgementResponse("ERROR_NETWORK_UNAVAILABLE");
            response.add(activationAcknowledgementResponse);
            return response;
        }

        // Requires a pending linked activation from verifyActivation(requests, url, ...) that
        // holds at least one account.
        if (activationResponseCache == null || activationResponseCache.getAcctIdToM3DSAccountMap() == null || activationResponseCache.getAcctIdToM3DSAccountMap().size() == 0)
        {
            Logger.e("List<ActivationAcknowledgementResponse> setPin", "error_invalid_request :: Invalid Request.", new Throwable().getStackTrace()[0].getLineNumber());
            ActivationAcknowledgementResponse activationAcknowledgementResponse = new ActivationAcknowledgementResponse("error_invalid_request");
            response.add(activationAcknowledgementResponse);
            return response;
        }
        if (!isPINValid(pin))
        {
            Logger.e("List<ActivationAcknowledgementResponse> setPin", "ERROR_INVALID_PIN :: Invalid pin entered.", new Throwable().getStackTrace()[0].getLineNumber());
            ActivationAcknowledgementResponse activationAcknowledgementResponse = new ActivationAcknowledgementResponse("ERROR_INVALID_PIN");
            response.add(activationAcknowledgementResponse);
            return response;
        }

        boolean success = true;
        boolean isMasterActivation = activationResponseCache.getMasterAccount() != null ? true : false;

        // Provision master credentials.
        if (isMasterActivation)
        {
            // The master is provisioned from the cache with the master's own activation code and
            // server URL.
            success &= provisionMasterAccount(activationResponseCache.getMasterAccount(), activationResponseCache.getMasterAccount().getServerURL(), activationResponseCache.getMasterAcctActivationCode(), pin);

        }

        // A master provisioning failure stops before any linked account is touched, and the cache
        // is kept.
        if (isMasterActivation && !success)
        {
            Logger.e("List<ActivationAcknowledgementResponse> setPin", "ERROR_INTERNAL_READWRITE :: Provisioning Error.", new Throwable().getStackTrace()[0].getLineNumber());
            ActivationAcknowledgementResponse activationAcknowledgementResponse = new ActivationAcknowledgementResponse("ERROR_INTERNAL_READWRITE");
            response.add(activationAcknowledgementResponse);
            return response;
        }

        // get credential
        for (Map.Entry<String, AccountActivationResponseDetails> entry : activationResponseCache.getRefIdToActDetailsMap().entrySet())
        {
            // Only requests the server accepted are provisioned. A local failure marks the entry
            // FAILURE in the cache, which is what the acknowledgement request is built from.
            if (!entry.getValue().getStatus().equals("SUCCESS"))
            {
                continue;
            }

            if (!provisionAccount(entry.getValue().getAccount(), entry.getValue().getAccount().getServerURL(), entry.getValue().getActivationCode(), pin))
            {
                response.add(new ActivationAcknowledgementResponse("ERROR_INTERNAL_READWRITE", entry.getValue().getAccount().getDisplayName()));
                entry.getValue().setStatus("FAILURE");
            }
        }

        String acknowledgementResponseString = null;

        try
        {
            // If building the request throws, an ERROR_SDK_INTERNAL entry is added and the reply
            // stays null, which leads into the empty-reply branch below.
            acknowledgementResponseString = ServerConnection.postRequest(activationResponseCache.getServerUrl() + LINKED_ACCOUNT_ACK_URI, Mobile3DSRequestHelper.createLinkedAccountAckRequest(activationResponseCache));
        }
        catch (Mobile3DSException | JSONException e)
        {
            Logger.e("JSONRESPONSE", "Don't get the response." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            ActivationAcknowledgementResponse activationAcknowledgementResponse = new ActivationAcknowledgementResponse("ERROR_SDK_INTERNAL");
            response.add(activationAcknowledgementResponse);
        }

        // With no acknowledgement, every account still marked SUCCESS and the master are deleted,
        // and each cached account gets a failure entry.
        if (!isValidString(acknowledgementResponseString))
        {
            deleteProvisionedLinkedAccounts();
            Logger.e("List<ActivationAcknowledgementResponse> setPin", "ERROR_SERVER_UNREACHABLE :: Acknowledgement Response is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            response.addAll(ActivationAcknowledgementResponse.populateFailureAckResponse(activationResponseCache.getAcctIdToM3DSAccountMap()));
            return response;
        }
        JSONObject responseJsonObject;
        try
        {
            responseJsonObject = new JSONObject(acknowledgementResponseString);
            // A pinning failure adds an entry but does not stop processing; the reply is still
            // parsed below.
            if (responseJsonObject.has("status") && responseJsonObject.getString("status").equals("FAILURE"))
            {

                if (responseJsonObject.getString("error_code").equals("ERROR_PINNING_FAILURE"))
                {
                    Logger.e("List<ActivationAcknowledgementResponse> setPin", "ERROR_PINNING_FAILURE :: Pinning Failure.", new Throwable().getStackTrace()[0].getLineNumber());
                    ActivationAcknowledgementResponse activationAcknowledgementResponse = new ActivationAcknowledgementResponse("ERROR_PINNING_FAILURE");
                    response.add(activationAcknowledgementResponse);
                }
            }
        }
        catch (JSONException e)
        {
            Logger.e("SERVERRESPONSE", "Exception occurred: " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            ActivationAcknowledgementResponse activationAcknowledgementResponse = new ActivationAcknowledgementResponse("ERROR_SDK_INTERNAL");
            response.add(activationAcknowledgementResponse);
        }

        try
        {
            // Per-account acknowledgement results are added after any error entries made above.
            response.addAll(ActivationAcknowledgementResponse.populateLinkedActivationAckResponse(acknowledgementResponseString, activationResponseCache.getAcctIdToM3DSAccountMap()));
        }
        catch (JSONException e)
        {
            deleteProvisionedLinkedAccounts();
            response.addAll(ActivationAcknowledgementResponse.populateFailureAckResponse(activationResponseCache.getAcctIdToM3DSAccountMap()));
            Logger.e("JSONRESPONSE", "Don't get the response." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return response;
        }

        // Accounts whose acknowledgement failed are deleted, and the master is deleted only if no
        // entry in the list succeeded.
        deleteProvisioningFailedAccounts(response);

        // Modalities are recorded whenever a master is present after provisioning, whether this
        // call created it or it existed before, so they are rewritten with this PIN.
        if (isPinSetUp())
        {
            upsertAuthenticationModalities(pin);
        }

        // The cache is cleared only on this path; the earlier returns leave it in place.
        activationResponseCache = null;
        long endTime = System.nanoTime();
        logMethodExecutionDuration(startTime, endTime, "List<ActivationAcknowledgementResponse> setPin");
        return response;
    }

    private boolean deleteProvisioningFailedAccounts(final List<ActivationAcknowledgementResponse> ackResponse)
    {

        // isMasterSuccess starts true and becomes false at the first entry that is not FAILURE, so
        // it ends true only when every entry failed or the list is empty.
        boolean isMasterSuccess = true;
        boolean success = true;
        for (ActivationAcknowledgementResponse lAcknowledgementResponse : ackResponse)
        {
            if (lAcknowledgementResponse.getStatus().equals("FAILURE"))
            {
                success &= deleteSilent(activationResponseCache.getAcctIdToM3DSAccountMap().get(lAcknowledgementResponse.getAccountId()));
            }
            else
            {
                isMasterSuccess = false;
            }
        }

        // The master account is deleted only when no account succeeded.
        if (isMasterSuccess && activationResponseCache.getMasterAccount() != null)
        {
            success &= deleteSilent(activationResponseCache.getMasterAccount());
        }

        return success;
    }

    /**
     * Deletes every account still marked SUCCESS in the cache, and the master if any. Entries that
     * setPin(pin) marked FAILURE are passed over.
     */
    private boolean deleteProvisionedLinkedAccounts()
    {
        boolean success = true;
        for (Map.Entry<String, AccountActivationResponseDetails> entry : activationResponseCache.getRefIdToActDetailsMap().entrySet())
        {
            if (entry.getValue().getStatus().equals("SUCCESS"))
            {
                success &= deleteSilent(entry.getValue().getAccount());
            }
        }

        if (activationResponseCache.getMasterAccount() != null)
        {
            success &= deleteSilent(activationResponseCache.getMasterAccount());
        }

        return success;

    }

    /**
     * User PIN is always written as enabled. Biometrics are added as enabled only after the PIN is
     * encrypted and stored; the result is true only if every modality write succeeded.
     */
    private boolean upsertAuthenticationModalities(final String pin)
    {

        ArrayList<Authentication> listOfAuthentication = new ArrayList<Authentication>();

        // default add user pin authentication
        listOfAuthentication.add(new Authentication(AuthenticationType.USER_PIN_AUTH, AuthenticationTypeStatus.ENABLED));

        // A biometric entry is considered only when the device supports biometrics. It is enabled
        // if fingerprint login is also set up, and disabled otherwise.
        if (FingerPrintUtil.isBiometricSupportAvailable(context))
        {
            try
            {
                // check for device fingerprint support is present or enabled.
                if (FingerPrintUtil.isDeviceFingerPrintEnabled(context))
                {
                    // Encrypt the master PIN using fingerprint API
                    final String encryptedPIN = CryptoUtil.encrypt(context, pin);

                    // Save encrypted master PIN
                    FingerPinDataBase.saveFingerprintEncryptedPin(context, encryptedPIN);

                    listOfAuthentication.add(new Authentication(AuthenticationType.BIOMETRIC_AUTH, AuthenticationTypeStatus.ENABLED));

                }
                else
                {
                    listOfAuthentication.add(new Authentication(AuthenticationType.BIOMETRIC_AUTH, AuthenticationTypeStatus.DISALBED));
                }
            }
            catch (Mobile3DSException e)
            {
                // On an encryption failure no biometric entry is added, but the user PIN entry
                // below is still written.
                Logger.e("FINGERPRINT", "Fingerprint related exception." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            }
        }

        boolean isOperationSuccess = true;
        for (Authentication authentication : listOfAuthentication)
        {
            isOperationSuccess &= OTPLib.getInstance().getMobile3DSDBStore().insertOrUpdateModality(authentication);
        }

        return isOperationSuccess;
    }

    private boolean deleteSilent(final Mobile3DSAccount account)
    {
        // Credentials are removed from the OTP library only after the database row delete
        // succeeds. A failed row delete returns false and leaves them in place, and the device PIN
        // entry is not touched here.
        if (OTPLib.getInstance().getMobile3DSDBStore().deleteAccount(account.getAccountId(), account.getAccountType()))
        {

            if (account.getDeviceCredential() != null)
            {
                AOTPHelper.deleteAccount(account.getDeviceCredential());
            }
            if (account.getUserCredential() != null)
            {
                AOTPHelper.deleteAccount(account.getUserCredential());
            }

            return true;
        }

        return false;
    }

    private boolean isDisplayNameAlreadyExist(final String displayName)
    {
        // Check if the same display name is available in DB
        for (String temp : OTPLib.getInstance().getMobile3DSDBStore().loadAllAccountDisplayNames())
        {
            // The comparison ignores case, so an existing Card blocks a new card.
            if (temp.equalsIgnoreCase(displayName))
            {
                return true;
            }
        }
        return false;

    }

    /**
     *
     * This method is used to get the all the enrolled accounts.
     *
     * @return ArrayList<AccountDetails>
     */
    public ArrayList<AccountDetails> getAllEnrolledAccounts()
    {

        return OTPLib.getInstance().getMobile3DSDBStore().loadAllAccountDetails();
    }

    /**
     * Get the list of Service server hosts and ports associated for all Accounts. An entry stays null when its URL can't be parsed.
     *
     * @return String[] This method returns the list of Service server "host:port" values.
     */

    public String[] getAllServiceURLs()
    {
        String[] listOfServiceURLs = OTPLib.getInstance().getMobile3DSDBStore().loadAllDistinctMobile3DSServiceURLs();
        String[] tempServiceURLs = new String[listOfServiceURLs.length];

        URI uri = null;
        // An entry whose URL cannot be parsed stays null. A URL without an explicit port yields a
        // value ending in :-1, because URI.getPort returns -1.
        for (int i = 0; i < tempServiceURLs.length; i++)
        {
            try
            {
                uri = new URI(listOfServiceURLs[i]);
                tempServiceURLs[i] = new String(uri.getHost() + ":" + uri.getPort());
            }
            catch (URISyntaxException e) // NOSONAR
            {
            }

        }
        return tempServiceURLs;
    }

    /**
     * This method is used to change the Service server URL of a set of Accounts.
     *
     * @param originalServerURL The original service server URL value
     * @param toBeServerURL The replacement service server URL value
     *
     * @return boolean Status of success or not.
     * @see #getAllServiceURLs()
     */

    public boolean setURL(final String originalServerURL, final String toBeServerURL)
    {
        // set the URL
        return OTPLib.getInstance().getMobile3DSDBStore().updateMobile3DSServiceURL(originalServerURL, toBeServerURL);
    }

    /**
     * Generates the OTP with no additional inputs, so no signing data is involved.
     */
    public OTPResponse generateOTP(final AccountDetails accountDetails, final String userPin)
    {
        return genOTP(accountDetails, userPin, null);
    }

    /**
     * Only the signing_data entry of the map is read; other keys are ignored.
     */
    public OTPResponse generateOTP(final AccountDetails accountDetails, final String userPin, @SuppressWarnings("rawtypes") final HashMap additionalInputs)
    {
        return genOTP(accountDetails, userPin, additionalInputs);
    }

    private OTPResponse genOTP(final AccountDetails accountDetails, final String userPin, @SuppressWarnings("rawtypes") final HashMap additionalInputs)
    {
        long startTime = System.nanoTime();
        Logger.d("OTPResponse genOTP(AccountDetails account, String userPin, HashMap additionalInputs)", " Entry");

        if (accountDetails == null)
        {
            Logger.e("OTPResponse genOTP(AccountDetails account, String userPin, HashMap additionalInputs)", "ERROR_INVALID_ARGUMENT :: Account is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new OTPResponse("ERROR_INVALID_ARGUMENT");
        }

        // Null/Empty Check for account id
        if (accountDetails.getAccountId() == null || accountDetails.getAccountId().isEmpty())
        {
            Logger.e("OTPResponse genOTP(AccountDetails account, String userPin, HashMap additionalInputs)", "ERROR_INVALID_ARGUMENT :: Account Id is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new OTPResponse("ERROR_INVALID_ARGUMENT");
        }
        // Null/Empty Check for account type
        if (accountDetails.getAccountType() == null || accountDetails.getAccountType().isEmpty())
        {
            Logger.e("OTPResponse genOTP(AccountDetails account, String userPin, HashMap additionalInputs)", "ERROR_INVALID_ARGUMENT :: Account Type is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new OTPResponse("ERROR_INVALID_ARGUMENT");
        }

        // check the pin
        if (!isPINValid(userPin))
        {
            Logger.e("OTPResponse genOTP(AccountDetails account, String userPin, HashMap additionalInputs)", "ERROR_INCORRECT_PIN_LENGTH :: Invalid PIN is entered.", new Throwable().getStackTrace()[0].getLineNumber());
            return new OTPResponse("ERROR_INCORRECT_PIN_LENGTH");
        }

        String lOtpValue = null;

        try
        {
            String sha2HexTxnSignData = null;

            if (additionalInputs != null)
            {
                // The value is cast to String, so a non-String value throws, and the catch below
                // reports ERROR_SDK_INTERNAL.
                String signingData = (String) additionalInputs.get("signing_data");
                if (isValidString(signingData))
                {
                    // Signing data is hashed to a lowercase SHA-256 hex string before generation,
                    // so the OTP is made over the hash rather than the raw text.
                    sha2HexTxnSignData = computeSha2Hex(signingData);

                    if (sha2HexTxnSignData == null)
                    {
                        Logger.e("OTPResponse genOTP(AccountDetails account, String userPin, HashMap additionalInputs)", "ERROR_SDK_INTERNAL :: sha2HexTxnSignData is empty.", new Throwable().getStackTrace()[0].getLineNumber());

                        return new OTPResponse("ERROR_SDK_INTERNAL");
                    }

                    lOtpValue = AOTPHelper.generateAOTP(accountDetails.getAccountId(), accountDetails.getAccountType(), "user_credential", userPin, sha2HexTxnSignData);
                }
            }

            // Reached with no map, with no signing data, or with empty signing data; in these
            // cases the plain OTP is generated.
            if (sha2HexTxnSignData == null)
            {
                // OTPs from this method use the user credential. The device credential is used
                // only on the authenticateUsingConsent path.
                lOtpValue = AOTPHelper.generateAOTP(accountDetails.getAccountId(), accountDetails.getAccountType(), "user_credential", userPin);

            }
        }

        catch (Exception e)
        {
            Logger.e("TRANSACTIONSIGNDATA", "Exception occured " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());

            long endTime = System.nanoTime();
            logMethodExecutionDuration(startTime, endTime, "OTPResponse genOTP(AccountDetails account, String userPin, HashMap additionalInputs)");

            return new OTPResponse("ERROR_SDK_INTERNAL");
        }

        // An empty OTP from the helper is reported as ERROR_SDK_INTERNAL rather than returned as a
        // SUCCESS result.
        if (lOtpValue == null || lOtpValue.isEmpty())
        {
            Logger.e("OTPResponse genOTP(AccountDetails account, String userPin, HashMap additionalInputs)", "ERROR_SDK_INTERNAL :: OTP is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new OTPResponse("ERROR_SDK_INTERNAL");
        }

        long endTime = System.nanoTime();
        logMethodExecutionDuration(startTime, endTime, "OTPResponse genOTP(AccountDetails account, String userPin, HashMap additionalInputs)");
        return new OTPResponse(lOtpValue, "SUCCESS");
    }

    /**
     *
     * This method is used for change of PIN.
     *
     * @param currentPin : The present pin
     * @param newPin : The new PIN to be set
     *
     * @return ChangePinResponse Object containing response. ChangePinResponse will holds equivalent one constant if failure occurs.
     *         <ul>
     *           <li><b>ERROR_INCORRECT_PIN_LENGTH :: Invalid PIN is entered.</b></li>
     *           <li><b>ERROR_SDK_INTERNAL :: Running this operation generated an exception in SDK code.</b></li>
     *         </ul>
     * @see ChangePinResponse
     * @see AOTPHelper#pinChangeForAllAccounts
     */
    public ChangePinResponse changePin(final String currentPin, final String newPin)
    {
        long startTime = System.nanoTime();
        Logger.d("ChangePinResponse changePin", " Entry");

        ChangePinResponse changePINResponse;
        // Both PINs only need the right format here; whether the current PIN is correct is left to
        // the OTP helper calls.
        if (isPINValid(currentPin) && isPINValid(newPin))
        {
            Mobile3DSAccount masterAccount = OTPLib.getInstance().getMobile3DSDBStore().loadMasterAccount();

            try
            {
                // The PINs of all accounts change first, then the master's user credential. An
                // exception at any step returns ERROR_SDK_INTERNAL, and steps already done stay
                // done.
                AOTPHelper.pinChangeForAllAccounts(currentPin, newPin);
                if (masterAccount != null && masterAccount.getUserCredential() != null && !"".equals(masterAccount.getUserCredential()))
                {
                    AOTPHelper.resetPin(masterAccount.getUserCredential(), currentPin, newPin);
                }

                // check the finger print and device is supported for finger print.
                if (FingerPinDataBase.isFingerprintAuthAvailable(context))
                {
                    // When fingerprint login is set up, the stored encrypted PIN is replaced with
                    // the new PIN, so biometric login keeps yielding the current PIN.
                    final String encryptedPIN = CryptoUtil.encrypt(context, newPin);
                    FingerPinDataBase.saveFingerprintEncryptedPin(context, encryptedPIN);
                }

            }
            catch (Exception e)
            {
                Logger.e("AOTP", "Don't get the account." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                return new ChangePinResponse("FAILURE", "ERROR_SDK_INTERNAL");
            }

            changePINResponse = new ChangePinResponse("SUCCESS");
        }
        else
        {
            Logger.e("ChangePinResponse changePin", "ERROR_INCORRECT_PIN_LENGTH :: Invalid PIN is entered.", new Throwable().getStackTrace()[0].getLineNumber());
            return new ChangePinResponse("FAILURE", "ERROR_INCORRECT_PIN_LENGTH");
        }
        long endTime = System.nanoTime();
        logMethodExecutionDuration(startTime, endTime, "ChangePinResponse changePin");
        return changePINResponse;
    }

    /**
     * Plain verification uses the master account's user credential with no signing data.
     */
    public VerifyPinResponse verifyPin(final String pin)
    {
        return verifyUserPin(pin, null);
    }

    /**
     * This method verifies the given pin, signing the given transactionSignData, which must not be empty.
     * @param pin
     * @param transactionSignData
     * @return VerifyPinResponse
     */
    public VerifyPinResponse verifyPin(final String pin, final String transactionSignData)
    {
        long startTime = System.nanoTime();
        Logger.d("VerifyPinResponse verifyPin", " Entry");

        // Signing data is required here; verifyPin(pin) covers plain verification.
        if (!isValidString(transactionSignData))
        {
            Logger.e("VerifyPinResponse verifyPin", "ERROR_INVALID_ARGUMENT :: Invalid transactionSignData.", new Throwable().getStackTrace()[0].getLineNumber());

            return new VerifyPinResponse("FAILURE", "ERROR_INVALID_ARGUMENT");
        }

        // The duration logged here covers only the argument check, and verifyUserPin logs its own.
        long endTime = System.nanoTime();
        logMethodExecutionDuration(startTime, endTime, "VerifyPinResponse verifyPin");

        // Then verify pin
        return verifyUserPin(pin, transactionSignData);
    }

    /**
     * Generates an OTP from the master account's user credential and sends it to the master's
     * server for verification. In the auto-enroll flow the auto-enroll ID, method and strike count
     * go with it, and the OTP is kept for autoEnrollAccount.
     */
    private VerifyPinResponse verifyUserPin(final String pin, final String txnSignDataformatType)
    {

        long startTime = System.nanoTime();
        Logger.d("VerifyPinResponse verifyPin", " Entry");

        if (!isPINValid(pin))
        {
            Logger.e("VerifyPinResponse verifyPin", "ERROR_INCORRECT_PIN_LENGTH :: Invalid PIN entered.", new Throwable().getStackTrace()[0].getLineNumber());
            return new VerifyPinResponse("FAILURE", "ERROR_INCORRECT_PIN_LENGTH");
        }

        // Verification needs a master account, so it fails before PIN setup.
        Mobile3DSAccount masterAccount = OTPLib.getInstance().getMobile3DSDBStore().loadMasterAccount();

        if (masterAccount == null)
        {
            Logger.e("VerifyPinResponse verifyPin", "ERROR_NO_ACTIVE_ACCOUNTS :: Master Account is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new VerifyPinResponse("FAILURE", "ERROR_NO_ACTIVE_ACCOUNTS");
        }
        String strOTP = null;
        // check for digital sign
        try
        {

            // Non-empty signing data is hashed with SHA-256, as in genOTP, and the OTP is
            // generated over the hex hash.
            if (isValidString(txnSignDataformatType))
            {
                String sha2HexTxnSignData = computeSha2Hex(txnSignDataformatType);
                if (sha2HexTxnSignData == null)
                {
                    Logger.e("VerifyPinResponse verifyPin", "FAILURE :: sha2HexTxnSignData is empty.", new Throwable().getStackTrace()[0].getLineNumber());
                    return new VerifyPinResponse("FAILURE", "ERROR_SDK_INTERNAL");
                }
                strOTP = AOTPHelper.generateAOTP(masterAccount, "user_credential", pin, sha2HexTxnSignData);
            }
            else
            {
                strOTP = AOTPHelper.generateAOTP(masterAccount, "user_credential", pin);
            }

        }
        catch (Exception e)
        {
            Logger.e("TRANSACTIONSIGNDATA", "Exception occured " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new VerifyPinResponse("FAILURE", "ERROR_SDK_INTERNAL");
        }

        String verificationResponseString = null;
        String autoEnrollmentId = null;
        String authType = null;
        String nStrikes = null;
        String transactionId = null;
        // A pending auto-enroll cache supplies the auto-enroll ID and transaction ID. Outside that
        // flow both stay null.
        if (autoEnrollmentCache != null)
        {
            autoEnrollmentId = autoEnrollmentCache.getAutoEnrollId();
            TransactionDetailsResponse transactionDetailsResponse = autoEnrollmentCache.getTransactionDetailsResponse();
            transactionId = (transactionDetailsResponse == null) ? null : transactionDetailsResponse.getTransactionId();
        }

        String prevFlowDB = TransAuthMethod.getInstance(context).getFlowForTransaction(transactionId);

        // Method and strike count are sent only when this transaction was marked as an auto-enroll
        // flow by verifyPin(pin, txn, id).
        if (transactionId != null && prevFlowDB != null && "flow_autoenroll".equals(prevFlowDB))
        {
            authType = TransAuthMethod.getInstance(context).getAuthMethodForTransaction(transactionId);
            nStrikes = TransAuthMethod.getInstance(context).getNStrikesForTransaction(transactionId);
        }

        try
        {

            verificationResponseString = ServerConnection.postRequest(masterAccount.getServerURL() + VERIFY_ACCOUNT, Mobile3DSRequestHelper.createAccountVerificationRequest(masterAccount.getAccountId(), masterAccount
                    .getOrgName(), masterAccount.getUser_cred_profile(), strOTP, autoEnrollmentId, authType, nStrikes));
        }
        catch (Mobile3DSException e)
        {
            // A request-building failure is only logged; the null reply then returns
            // ERROR_SERVER_INTERNAL below.
            Logger.e("JSONRESPONSE", "Don't get the responseJsonObject." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
        }
        if (verificationResponseString == null || verificationResponseString.isEmpty())
        {
            Logger.e("VerifyPinResponse verifyPin", "ERROR_SERVER_INTERNAL ::verificationResponse is coming empty from the server.", new Throwable().getStackTrace()[0].getLineNumber());
            return new VerifyPinResponse("FAILURE", "ERROR_SERVER_INTERNAL");
        }

        JSONObject responseJsonObject;
        try
        {
            responseJsonObject = new JSONObject(verificationResponseString);
            if (responseJsonObject.has("status") && responseJsonObject.getString("status").equals("FAILURE"))
            {

                if (responseJsonObject.getString("error_code").equals("ERROR_PINNING_FAILURE"))
                {
                    Logger.e("VerifyPinResponse verifyPin", "ERROR_PINNING_FAILURE :: Pinning Failure.", new Throwable().getStackTrace()[0].getLineNumber());
                    return new VerifyPinResponse("FAILURE", "ERROR_PINNING_FAILURE");
                }
            }
        }
        catch (JSONException e)
        {
            Logger.e("SERVERRESPONSE", "Exception occurred: " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new VerifyPinResponse("FAILURE", "ERROR_SDK_INTERNAL");
        }

        // The OTP is kept whatever the outcome. verifyPin(pin, txn, id) drops the whole cache when
        // the status is not SUCCESS.
        if (autoEnrollmentCache != null)
        {
            autoEnrollmentCache.setAutoEnrollOtp(strOTP);
        }
        long endTime = System.nanoTime();

        logMethodExecutionDuration(startTime, endTime, "VerifyPinResponse verifyPin");

        // The parser receives the context and the transaction ID, which is null outside the
        // auto-enroll flow.
        return VerifyPinResponse.parseVerificationResponse(verificationResponseString, context, transactionId);
    }

    private String computeSha2Hex(final String value)
    {

        MessageDigest digest;
        String sha2HexTxnSignData = null;
        try
        {
            digest = MessageDigest.getInstance("SHA-256");

            // The text is encoded as UTF-8 before hashing, so the same signing data gives the same
            // digest on every device.
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));

            StringBuilder hexString = new StringBuilder("");

            for (int i = 0; i < hash.length; i++)
            {
                // Masking with 0xff turns a negative byte into 0 to 255, so -1 prints as ff rather
                // than ffffffff. A single digit gets a leading zero, for example 10 becomes 0a,
                // which keeps two characters per byte and 64 in all.
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1)
                    hexString.append('0');
                hexString.append(hex);
            }
            sha2HexTxnSignData = hexString.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            Logger.e("ALGORITHMEXCEPTION", "Algorithem related exception." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());

        }

        // The result is null only when SHA-256 is unavailable, and callers report null as
        // ERROR_SDK_INTERNAL.
        return sha2HexTxnSignData;
    }

    /**
     * The Pin length has to be between 4 and 10 and numeric only.
     *
     * @param pin Any sequence of characters
     *
     * @return Status of validity
     */
    private boolean isPINValid(final String pin)
    {
        if (pin == null)
            return false;
        // Length is measured on the trimmed PIN, but the digit check uses the untrimmed string, so
        // surrounding spaces fail. For example, 1234 passes, 123 and 12345678901 fail on length,
        // and " 1234" passes the length check but fails the digit check.
        if (pin.trim().length() < 4 || pin.trim().length() > 10)
            return false;
        if (!pin.matches("[0-9]+"))
            return false;
        return true;
    }

    /**
     * This method gets the Profile information: the master account ID as device ID and the device nickname.
     *
     * @return ProfileInfo
     *         The result status will be updated accordingly.
     *         <ul>
     *           <li><b>profile_info_not_available :: Master account or device nick name is empty. </b></li>
     *         </ul>
     *
     * @see ProfileInfo
     */
    public ProfileInfo getProfileInfo()
    {
        long startTime = System.nanoTime();
        Logger.d("ProfileInfo getProfileInfo", " Entry");

        ProfileInfo profileInfo = new ProfileInfo("SUCCESS");

        // 1. get master pin user account for device id.
        Mobile3DSAccount masterAccount = OTPLib.getInstance().getMobile3DSDBStore().loadMasterAccount();

        String deviceNickName = null;
        try
        {
            // 2. get the device params.
            JSONObject deviceParamsJsonObject = DeviceParams.getDeviceParamsJson();

            // 3. get device nick name here.
            if (deviceParamsJsonObject == null)
            {
                Logger.e("ProfileInfo getProfileInfo", "profile_info_not_available :: Device nick name is empty.", new Throwable().getStackTrace()[0].getLineNumber());
                return new ProfileInfo("FAILURE", "profile_info_not_available");
            }
            // A parameters object without device_nickname throws JSONException and reports
            // profile_info_not_available.
            deviceNickName = deviceParamsJsonObject.getString("device_nickname");

        }
        catch (Mobile3DSException e)
        {
            Logger.e("DEVICEPARAMS", "Doesn't have any device parameter." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new ProfileInfo("FAILURE", "profile_info_not_available");
        }

        catch (JSONException e)
        {
            Logger.e("DEVICEPARAMS", "Doesn't have any device parameter." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new ProfileInfo("FAILURE", "profile_info_not_available");
        }

        // The master account's ID is reported as the device ID, so profile information exists only
        // after PIN setup.
        if (masterAccount == null || masterAccount.getAccountId() == null || "".equals(masterAccount.getAccountId()))
        {
            Logger.e("ProfileInfo getProfileInfo", "FAILURE :: masterAccount is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new ProfileInfo("FAILURE", "profile_info_not_available");
        }

        if (deviceNickName == null || "".equals(deviceNickName))
        {
            Logger.e("ProfileInfo getProfileInfo", "FAILURE :: Device nick name is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new ProfileInfo("FAILURE", "profile_info_not_available");
        }

        // 4. populate and return.

        profileInfo.setDeviceId(masterAccount.getAccountId());
        profileInfo.setDeviceNickname(deviceNickName);
        long endTime = System.nanoTime();
        logMethodExecutionDuration(startTime, endTime, "ProfileInfo getProfileInfo");
        return profileInfo;
    }

    /**
     * This method is used to delete all the accounts.
     *
     * @param includeDeviceData : also deletes device data specific to app, i.e. the authentication types and fingerprint data.
     *
     * @param removeServerData {@code true} implies, unenroll accounts first by posting the request to server. Followed by delete all
     *            accounts. {@code false} implies, only delete accounts value without posting the request to server.
     *
     * @return boolean This method returns true after successful deletion of Accounts.
     */
    public boolean unenrollAccounts(final boolean includeDeviceData, final boolean removeServerData)
    {
        // The same flag that removes device data is also passed to the store's loader, which
        // chooses the accounts to delete.
        return unenrollAccounts(OTPLib.getInstance().getMobile3DSDBStore().loadAllSAAccounts(includeDeviceData), includeDeviceData, removeServerData);
    }

    /**
     * This method is used to delete the given accounts.
     *
     * @param accountDetailsList : List of AccountDetails to be deleted.
     *
     * @param removeServerData {@code true} implies, unenroll accounts first by posting the request to server. Followed by delete the
     *            accounts. {@code false} implies, only delete accounts value without posting the request to server.
     *
     * @return boolean This method returns true after successful deletion of Accounts, false if the list is empty.
     */
    public boolean unenrollAccounts(final List<AccountDetails> accountDetailsList, final boolean removeServerData)
    {
        if (accountDetailsList == null || accountDetailsList.isEmpty())
        {
            return false;
        }

        // Each entry is resolved to its stored account by ID and type, and the array keeps the
        // order of the list.
        Mobile3DSAccount[] mobile3DSAccountsList = new Mobile3DSAccount[accountDetailsList.size()];
        Mobile3DSDBStore dbStore = OTPLib.getInstance().getMobile3DSDBStore();
        for (int index = 0; index < accountDetailsList.size(); index++)
        {
            mobile3DSAccountsList[index] = dbStore.loadMobile3DSAccount(accountDetailsList.get(index).getAccountId(), accountDetailsList.get(index).getAccountType());
        }

        // This overload never removes device data, because it passes false for that flag.
        return unenrollAccounts(mobile3DSAccountsList, false, removeServerData);
    }

    /**
     * This method is used to delete the given accounts.
     *
     * @param mobile3dsAccounts : accounts to be deleted.
     *
     * @param includeDeviceData : also deletes device data specific to app.
     *
     * @param removeServerData {@code true} implies, unenroll accounts first by posting the request to server. Followed by delete the
     *            accounts. {@code false} implies, only delete accounts value without posting the request to server.
     *
     * @return boolean This method returns true after successful deletion of Accounts.
     */
    private boolean unenrollAccounts(final Mobile3DSAccount[] mobile3dsAccounts, final boolean includeDeviceData, final boolean removeServerData)
    {

        if (mobile3dsAccounts == null || mobile3dsAccounts.length == 0)
            return false;

        if (removeServerData)
        {
            // Accounts are grouped by server URL, so each server gets one unenroll request listing
            // all of its accounts.
            Map<String, List<Mobile3DSAccount>> mobile3dsAccountMap = new HashMap<>();

            for (Mobile3DSAccount mobile3dsAccount : mobile3dsAccounts)
            {
                if (!mobile3dsAccountMap.containsKey(mobile3dsAccount.getServerURL()))
                    mobile3dsAccountMap.put(mobile3dsAccount.getServerURL(), new ArrayList<Mobile3DSAccount>());
                mobile3dsAccountMap.get(mobile3dsAccount.getServerURL()).add(mobile3dsAccount);
            }

            Set<String> serverURLs = mobile3dsAccountMap.keySet();
            String unenrollAccountResponse = null;

            for (String url : serverURLs)
            {
                try
                {
                    unenrollAccountResponse = ServerConnection.postRequest(url + UNENROLL_ALL_ACCOUNTS_URI, Mobile3DSRequestHelper.createDeleteAllAccountRequest(mobile3dsAccountMap.get(url)));

                    // An empty reply from one server is logged and skipped, and the other servers
                    // are still asked.
                    if (TextUtils.isEmpty(unenrollAccountResponse))
                    {
                        Logger.e("unenrollAccounts", "ERROR_SERVER_UNREACHABLE :: return error_code [ERROR_SERVER_UNREACHABLE] as unEnrollmentResponse is null.", new Throwable().getStackTrace()[0].getLineNumber());
                        continue;
                    }

                    JSONObject responseJsonObject = new JSONObject(unenrollAccountResponse);
                    if (responseJsonObject.has("status") && responseJsonObject.getString("status").equals("FAILURE"))
                    {

                        // A pinning failure returns false at once, before any local deletion,
                        // unlike other server failures.
                        if (responseJsonObject.getString("error_code").equals("ERROR_PINNING_FAILURE"))
                        {
                            Logger.e("unenrollAccounts", "ERROR_PINNING_FAILURE :: Pinning Failure.", new Throwable().getStackTrace()[0].getLineNumber());
                            return false;
                        }
                    }
                }
                catch (JSONException | Mobile3DSException e)
                {
                    Logger.e("POSTREQUEST", "post request related exception." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());

                }
            }
            // Local deletion happens even if the server request failed.
        }

        return deleteAccounts(mobile3dsAccounts, includeDeviceData);
    }

    /**
     * This method is used to delete the given accounts locally.
     *
     * @param mobile3dsAccounts : accounts to be deleted.
     *
     * @param includeDeviceData : also deletes the authentication types and fingerprint data.
     *
     * @return boolean This method returns true after successful deletion of Accounts.
     */
    private boolean deleteAccounts(final Mobile3DSAccount[] mobile3dsAccounts, final boolean includeDeviceData)
    {
        long startTime = System.nanoTime();

        Logger.d("deleteAccounts", " Entry");

        if (mobile3dsAccounts == null || mobile3dsAccounts.length == 0)
            return false;

        // status is ANDed with each step, so later steps still run after one fails, and the result
        // is true only if every step succeeded.
        boolean status = true;

        Mobile3DSDBStore mobile3DsDBStore = OTPLib.getInstance().getMobile3DSDBStore();
        // remove each one accounts here.
        for (Mobile3DSAccount mobile3dsAccount : mobile3dsAccounts)
        {

            if (mobile3dsAccount.getDeviceCredential() != null)
            {
                status &= AOTPHelper.deleteAccount(mobile3dsAccount.getDeviceCredential());
            }
            if (mobile3dsAccount.getUserCredential() != null)
            {
                status &= AOTPHelper.deleteAccount(mobile3dsAccount.getUserCredential());
            }
            // remove the account from the mobile3DS DB
            status &= mobile3DsDBStore.deleteAccount(mobile3dsAccount.getAccountId(), mobile3dsAccount.getAccountType());

            // Removing entry of the account id from the Device pin Database
            DevicePinDataBase.remove(context, mobile3dsAccount.getAccountId());

        }

        // Device data covers the stored modalities and, if fingerprint login was set up, its key
        // and encrypted PIN. A key-store exception is logged without changing status.
        if (includeDeviceData)
        {
            status &= OTPLib.getInstance().getMobile3DSDBStore().deleteAllAuthTypes();

            if (FingerPinDataBase.isFingerprintAuthAvailable(context))
            {
                try
                {
                    status &= FingerPrintKeyManager.removeSecretKey();
                }
                catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e)
                {
                    Logger.e("FINGERPRINT", "During removing the key." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
                }

                status &= FingerPinDataBase.removeFingerPrintAuthentication(context);
            }
        }

        long endTime = System.nanoTime();

        logMethodExecutionDuration(startTime, endTime, "deleteAccounts");

        return status;
    }

    /**
     * This method verifies the pin in an auto enrollment based transaction.
     *
     * @param pin : PIN value for the cardholder.
     *
     * @param txnDetailsResponse : Transaction details of the auto enrollment transaction.
     *
     * @param autoEnrollId : Auto enrollment ID.
     *
     * @return VerifyPinResponse Object containing response. VerifyPinResponse will holds equivalent one constant if failure occurs.
     *         <ul>
     *           <li><b>ERROR_SDK_LIB_NOT_INITIALIZED :: Device Params are not intialized.</b></li>
     *           <li><b>ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: Auto enroll Id is empty.</b></li>
     *           <li><b>error_pin_setup_pending :: PIN set up is pending.</b></li>
     *           <li><b>ERROR_INVALID_ARGUMENT :: PIN is empty.</b></li>
     *           <li><b>ERROR_SDK_INTERNAL :: Running this operation generated an exception in SDK code.</b></li>
     *           <li><b>ERROR_SERVER_INTERNAL :: Server (or) service internal failure.</b></li>
     *           <li><b>ERROR_INCORRECT_PIN_LENGTH :: Invalid PIN is entered.</b></li>
     *         </ul>
     *         Please note, it is not exhaustive.
     * @see VerifyPinResponse
     */
    public VerifyPinResponse verifyPin(final String pin, final TransactionDetailsResponse txnDetailsResponse, final String autoEnrollId)
    {
        long startTime = System.nanoTime();
        Logger.d("VerifyPinResponse verifyPin", " Entry");

        try
        {
            if (!DeviceParams.isDeviceParamInitialized())
            {
                Logger.e("VerifyPinResponse verifyPin", "ERROR_SDK_LIB_NOT_INITIALIZED :: Device Params are not intialized.", new Throwable().getStackTrace()[0].getLineNumber());
                return new VerifyPinResponse("FAILURE", "ERROR_SDK_LIB_NOT_INITIALIZED");
            }
        }
        catch (Mobile3DSException e)
        {
            Logger.e("INTIALIZECONTEXT", "SA SDK Init Error." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new VerifyPinResponse("FAILURE", "ERROR_SDK_INTERNAL");
        }

        if (!NetworkService.isNetworkAvailable(context))
        {
            Logger.e("VerifyPinResponse verifyPin", "ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.", new Throwable().getStackTrace()[0].getLineNumber());
            return new VerifyPinResponse("FAILURE", "ERROR_NETWORK_UNAVAILABLE");
        }
        if (txnDetailsResponse == null)
        {
            Logger.e("VerifyPinResponse verifyPin", "ERROR_SDK_INTERNAL :: TransactionDetailsResponse is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new VerifyPinResponse("FAILURE", "ERROR_SDK_INTERNAL");
        }

        // The transaction's method is recorded as PIN on first use, before any other check.
        authTypeMethod = TransAuthMethod.getInstance(context).getAuthMethodForTransaction(txnDetailsResponse.getTransactionId());
        if (TextUtils.isEmpty(authTypeMethod))
        {
            TransAuthMethod.getInstance(context).setAuthMethodForTransaction(txnDetailsResponse.getTransactionId(), TransAuthMethod.TransAuthEnum.PIN_AUTH_METHOD.getAuthMethod(), 0);
        }
        // the auto enroll flow is set only in case of auto-enroll.
        if (autoEnrollId != null && !autoEnrollId.equals(""))
        {
            // Marking the flow as auto-enroll stops authenticateUsingUserPin from counting another
            // strike, and makes verifyUserPin send the method and strike count.
            TransAuthMethod.getInstance(context).setFlowForTransaction(txnDetailsResponse.getTransactionId(), "flow_autoenroll");
        }
        // These checks run after the records above are written, so a refused call still leaves the
        // method and flow marks for the transaction.
        if (!isPinSetUp())
        {
            Logger.e("VerifyPinResponse verifyPin", "error_pin_setup_pending :: PIN set up is pending.", new Throwable().getStackTrace()[0].getLineNumber());
            return new VerifyPinResponse("FAILURE", "error_pin_setup_pending");
        }

        if (autoEnrollId == null || autoEnrollId.equals(""))
        {
            Logger.e("VerifyPinResponse verifyPin", "ERROR_INVALID_ARGUMENT :: Auto enroll Id is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new VerifyPinResponse("FAILURE", "ERROR_INVALID_ARGUMENT");
        }
        // A null or empty PIN is reported as ERROR_INVALID_ARGUMENT; other malformed PINs are
        // reported as ERROR_INCORRECT_PIN_LENGTH.
        if (pin == null || pin.equals(""))
        {
            Logger.e("VerifyPinResponse verifyPin", "ERROR_INVALID_ARGUMENT :: PIN is empty.", new Throwable().getStackTrace()[0].getLineNumber());
            return new VerifyPinResponse("FAILURE", "ERROR_INVALID_ARGUMENT");

        }

        // check the PIN Length
        if (!isPINValid(pin))
        {
            Logger.e("VerifyPinResponse verifyPin", "ERROR_INCORRECT_PIN_LENGTH :: Invalid PIN is entered.", new Throwable().getStackTrace()[0].getLineNumber());
            return new VerifyPinResponse("FAILURE", "ERROR_INCORRECT_PIN_LENGTH");
        }

        // A fresh cache replaces any earlier one. It must exist before verifyPin(pin), so
        // verifyUserPin can attach the auto-enroll ID and store the OTP.
        autoEnrollmentCache = new AutoEnrollmentCache();
        autoEnrollmentCache.setAutoEnrollId(autoEnrollId);
        autoEnrollmentCache.setTransactionDetailsResponse(txnDetailsResponse);
        // The strike is counted before the server call, so a failed verification still counts.
        TransAuthMethod.getInstance(context).increaseNStrikesAuthMethodForTransaction(txnDetailsResponse.getTransactionId());
        VerifyPinResponse verifyPinResponse = verifyPin(pin);

        // The PIN is kept only after a successful verification, and autoEnrollAccount needs both
        // this PIN and the OTP stored by verifyUserPin.
        if (verifyPinResponse != null && verifyPinResponse.getStatus().equals("SUCCESS"))
        {
            autoEnrollmentCache.setAutoEnrollPin(pin);
            autoEnrollmentCache.setTransactionDetailsResponse(txnDetailsResponse);
        }
        else
        {
            autoEnrollmentCache = null;
        }
        long endTime = System.nanoTime();

        logMethodExecutionDuration(startTime, endTime, "VerifyPinResponse verifyPin");
        return verifyPinResponse;

    }

    /**
     * This method is used for auto enroll account activation
     *
     * @param displayName : Display name for the Account to be exposed to Cardholder
     *
     * @return AutoEnrollmentResponse Object containing response. AutoEnrollmentResponse will holds equivalent one constant if failure
     *         occurs.
     *         <p/>
     * @see AutoEnrollmentResponse
     */

    public AutoEnrollmentResponse autoEnrollAccount(final String displayName)
    {
        long startTime = System.nanoTime();
        Logger.d("AutoEnrollmentResponse autoEnrollAccount", " Entry");

        try
        {
            if (!DeviceParams.isDeviceParamInitialized())
            {
                Logger.e("AutoEnrollmentResponse autoEnrollAccount", "ERROR_SDK_LIB_NOT_INITIALIZED :: Device Params are not intialized.", new Throwable().getStackTrace()[0].getLineNumber());
                return new AutoEnrollmentResponse(null, "FAILURE", "ERROR_SDK_LIB_NOT_INITIALIZED");
            }
        }
        catch (Mobile3DSException e)
        {
            Logger.e("INTIALIZECONTEXT", "SA SDK Init Error." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "ERROR_SDK_INTERNAL");
        }

        if (!NetworkService.isNetworkAvailable(context))
        {
            Logger.e("AutoEnrollmentResponse autoEnrollAccount", "ERROR_NETWORK_UNAVAILABLE :: Device is not connected to Internet.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "ERROR_NETWORK_UNAVAILABLE");
        }
        // Auto-enrollment adds an account under an existing PIN setup, so a master account must
        // already exist.
        if (!isPinSetUp())
        {
            Logger.e("AutoEnrollmentResponse autoEnrollAccount", "error_pin_setup_pending :: PIN setup is pending.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "error_pin_setup_pending");
        }

        if (displayName == null || displayName.equals(""))
        {
            Logger.e("SDK:AUTOENROLL", "return error_code [ERROR_INVALID_DISPLAY_NAME] as displayName is null or empty", new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "error_invalid_display_name");
        }

        if (isDisplayNameAlreadyExist(displayName))
        {
            Logger.e("AutoEnrollmentResponse autoEnrollAccount", "ERROR_DISPLAY_NAME_ALREADY_EXISTS", new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "ERROR_DISPLAY_NAME_ALREADY_EXISTS");
        }
        // A missing cache, or one AutoEnrollmentCache treats as empty, means verifyPin(pin, txn,
        // id) has not completed or its cache has already been cleared.
        if (AutoEnrollmentCache.isAutoEnrollmentCacheEmpty(autoEnrollmentCache))
        {
            Logger.e("SDK:AUTOENROLL", "return error_code [ERROR_AUTO_ENROLLMENT_FAILURE] as autoEnrollCache is null", new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "error_auto_enrollment_failure");
        }
        String autoEnrollId = autoEnrollmentCache.getAutoEnrollId();

        if (autoEnrollId == null || autoEnrollId.equals(""))
        {
            Logger.e("SDK:AUTOENROLL", "return error_code [ERROR_AUTO_ENROLLMENT_FAILURE] as autoEnrollId is null", new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "error_auto_enrollment_failure");
        }
        String pin = autoEnrollmentCache.getAutoEnrollPin(); // get pin
        String otp = autoEnrollmentCache.getAutoEnrollOtp(); // get otp

        // The PIN is stored only after a successful verification and the OTP by verifyUserPin, so
        // both being present means the PIN was verified for this auto-enroll ID.
        if (pin == null || pin.equals("") || otp == null || otp.equals(""))
        {
            Logger.e("SDK:AUTOENROLL", "return error_code [ERROR_AUTO_ENROLLMENT_FAILURE] as PIN for auto-enrolment is null", new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "error_auto_enrollment_failure");
        }

        JSONObject deviceParamsJsonObject;
        try
        {
            deviceParamsJsonObject = DeviceParams.getDeviceParamsJson();
        }
        catch (final Mobile3DSException e)
        {
            Logger.e("Exception occured :%s", e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "ERROR_SDK_INTERNAL");

        }
        long endTime = System.nanoTime();
        logMethodExecutionDuration(startTime, endTime, "AutoEnrollmentResponse autoEnrollAccount");
        // The cached auto-enroll ID, OTP and PIN, together with the device parameters, are passed
        // to the enrollment request below.
        return autoEnrollAccount(autoEnrollId, otp, pin, displayName, deviceParamsJsonObject);

    }

    private AutoEnrollmentResponse autoEnrollAccount(final String autoEnrollId, final String otp, final String pin, final String displayName, final JSONObject deviceParamsJsonObject)
    {

        long startTime = System.nanoTime();
        Logger.d("AutoEnrollmentResponse autoEnrollAccount", " Entry");

        Mobile3DSDBStore oTPDBStore = OTPLib.getInstance().getMobile3DSDBStore();
        String serverURL = null;

        // The request goes to the first server in the stored account map's key-set order, which
        // HashMap leaves unspecified, so with several servers the choice is not fixed.
        HashMap<String, List<String>> serverAccountListMap = oTPDBStore.getAccountIds();
        Set<String> serverURLSet = serverAccountListMap.keySet();
        Iterator<String> iter = serverURLSet.iterator();
        if (iter.hasNext())
        {
            serverURL = iter.next();
        }

        if (serverURL == null || serverURL.equals(""))
        {
            // With no grouped accounts, the first distinct stored service URL is tried instead.
            serverURL = getServerURL();
        }
        if (serverURL == null || serverURL.equals(""))
        {
            Logger.e("AutoEnrollmentResponse autoEnrollAccount", "return error_code [ERROR_AUTO_ENROLLMENT_FAILURE] as no Server URL found to post autoEnrollmentRequest.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "error_auto_enrollment_failure");
        }
        // The method and strike count recorded for the cached transaction go into the enrollment
        // request.
        authTypeMethod = TransAuthMethod.getInstance(context).getAuthMethodForTransaction(autoEnrollmentCache.getTransactionDetailsResponse().getTransactionId());
        nStrikes = TransAuthMethod.getInstance(context).getNStrikesForTransaction(autoEnrollmentCache.getTransactionDetailsResponse().getTransactionId());
        String strServerResponse;

        try
        {
            strServerResponse = ServerConnection.postRequest(serverURL + AUTO_ENROLL_ACCOUNT_URI, Mobile3DSRequestHelper.createAutoEnrollmentRequest(autoEnrollId, otp, authTypeMethod, nStrikes, deviceParamsJsonObject));
        }
        catch (Mobile3DSException e)
        {
            Logger.e("JSONRESPONSE", "Don't get the responseJsonObject." + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "ERROR_SDK_INTERNAL");
        }
        // Only null counts as unreachable. An empty reply fails the JSON parse below and is
        // reported as ERROR_SDK_INTERNAL.
        if (strServerResponse == null)
        {
            Logger.e("AutoEnrollmentResponse autoEnrollAccount", "ERROR_SERVER_UNREACHABLE :: return error_code [ERROR_SERVER_UNREACHABLE] as autoEnrollmentResponse is null.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "ERROR_SERVER_UNREACHABLE");
        }

        JSONObject responseJsonObject;
        try
        {
            responseJsonObject = new JSONObject(strServerResponse);
            if (responseJsonObject.has("status") && responseJsonObject.getString("status").equals("FAILURE"))
            {

                if (responseJsonObject.getString("error_code").equals("ERROR_PINNING_FAILURE"))
                {
                    Logger.e("AutoEnrollmentResponse autoEnrollAccount", "ERROR_PINNING_FAILURE :: Pinning Failure.", new Throwable().getStackTrace()[0].getLineNumber());
                    return new AutoEnrollmentResponse(null, "FAILURE", "ERROR_PINNING_FAILURE");
                }
            }
        }
        catch (JSONException e)
        {
            Logger.e("SERVERRESPONSE", "Exception occurred: " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "ERROR_SDK_INTERNAL");
        }

        // The reply becomes the pending activation with the auto-enroll ID, which setPin sends
        // back in its acknowledgement.
        accountActivationResponse = AccountActivationResponse.populateAccountActivationResponse(strServerResponse, serverURL, displayName, autoEnrollId);

        if (accountActivationResponse.getStatus() == null || accountActivationResponse.getStatus().isEmpty())
        {
            accountActivationResponse.setStatus("FAILURE");
            Logger.e("AutoEnrollmentResponse autoEnrollAccount", "error_auto_enrollment_failure :: Account activation response is coming empty from the server.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "error_auto_enrollment_failure");
        }

        ActivationAcknowledgementResponse setPinResponse = null;

        if (accountActivationResponse.getStatus().equals("SUCCESS"))
        {

            // we need to check user account exist or not
            Mobile3DSAccount user = accountActivationResponse.getUserAccount();
            if (user == null)
            {
                Logger.e("AutoEnrollmentResponse autoEnrollAccount", "error_auto_enrollment_failure :: User account is empty.", new Throwable().getStackTrace()[0].getLineNumber());
                return new AutoEnrollmentResponse(null, "FAILURE", "error_auto_enrollment_failure");
            }
            else
            {
                String lAccId = accountActivationResponse.getUserAccount().getAccountId();
                // The verification OTP is used as the activation code that setPin passes when
                // fetching credentials.
                actCode = otp;
                setPinResponse = setPin(lAccId, pin);
                // A missing or FAILURE acknowledgement ends auto-enrollment before the transaction
                // is authenticated.
                if (setPinResponse == null || setPinResponse.getStatus().equals("FAILURE"))
                {
                    Logger.e("AutoEnrollmentResponse autoEnrollAccount", "error_auto_enrollment_failure :: return error_code [ERROR_AUTO_ENROLLMENT_FAILURE] as status in setPin response is FAILURE.", new Throwable().getStackTrace()[0].getLineNumber());
                    return new AutoEnrollmentResponse(null, "FAILURE", "error_auto_enrollment_failure");
                }
            }
        }
        else if (accountActivationResponse.getStatus().equals("FAILURE"))
        {
            Logger.e("AutoEnrollmentResponse autoEnrollAccount", "FAILURE :: return error_code [ERROR_AUTO_ENROLLMENT_FAILURE] as status in autoEnrollmentResponse is FAILURE.", new Throwable().getStackTrace()[0].getLineNumber());
            String errCode = accountActivationResponse.getErrorCode();

            errCode = (null != errCode && !"".equals(errCode)) ? errCode : "ERROR_SERVER_INTERNAL";

            Logger.e("AutoEnrollmentResponse autoEnrollAccount", "ERROR_SERVER_INTERNAL :: Account activation response is status is Failure.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", errCode);
        }

        // Also reached when the reply status is neither SUCCESS nor FAILURE, because
        // setPinResponse is then still null.
        if (setPinResponse == null || setPinResponse.getStatus().equals("FAILURE"))
        {
            Logger.e("AutoEnrollmentResponse autoEnrollAccount", "error_auto_enrollment_failure :: return error_code [ERROR_AUTO_ENROLLMENT_FAILURE] as status in autoEnrollmentResponse is FAILURE.", new Throwable().getStackTrace()[0].getLineNumber());
            return new AutoEnrollmentResponse(null, "FAILURE", "error_auto_enrollment_failure");
        }
        else if (setPinResponse.getStatus().contentEquals("SUCCESS"))
        {

            TransactionDetailsResponse txnDetails = autoEnrollmentCache.getTransactionDetailsResponse();
            if (txnDetails == null)
            {
                accountActivationResponse = null;
                Logger.e("AutoEnrollmentResponse autoEnrollAccount", "error_auto_enrollment_failure :: return error_code [ERROR_AUTO_ENROLLMENT_FAILURE] as txnDetails is not found in autoEnrollCache.", new Throwable().getStackTrace()[0].getLineNumber());
                return new AutoEnrollmentResponse(null, "FAILURE", "error_auto_enrollment_failure");
            }
            // The new account's server is stored for authenticateUsingUserPin, because the
            // transaction fetched before enrollment had no local account and so no server_url.
            tmKeyPairs.put("server_url", serverURL);
            // The pending transaction is approved right after enrollment with the same PIN. The
            // auto-enroll flow mark stops another strike from being counted.
            AuthenticationResponse authenticationResponse = authenticateUsingUserPin(txnDetails, pin);
            // Both caches are cleared whatever the authentication outcome.
            autoEnrollmentCache = null;
            accountActivationResponse = null;
            if (authenticationResponse == null)
            {
                Logger.e("AutoEnrollmentResponse autoEnrollAccount", "ERROR_SERVER_UNREACHABLE :: return error_code [ERROR_SERVER_UNREACHABLE] as autoEnrollmentResponse is null.", new Throwable().getStackTrace()[0].getLineNumber());
                return new AutoEnrollmentResponse(null, "FAILURE", "ERROR_SERVER_UNREACHABLE");
            }
            // A missing transaction is reported as it is, and any other FAILURE becomes
            // error_authentication_failure.
            if (!TextUtils.isEmpty(authenticationResponse.getErrorCode()) && "ERROR_NO_TRANSACTION_AVAILABLE".equals(authenticationResponse.getErrorCode()))
            {
                Logger.e("AutoEnrollmentResponse autoEnrollAccount", "ERROR_NO_TRANSACTION_AVAILABLE :: No pending transactions are available.", new Throwable().getStackTrace()[0].getLineNumber());
                return new AutoEnrollmentResponse(null, "FAILURE", "ERROR_NO_TRANSACTION_AVAILABLE");
            }
            else if (authenticationResponse.getStatus().equals("FAILURE"))
            {
                Logger.e("AutoEnrollmentResponse autoEnrollAccount", "error_authentication_failure :: return error_code [ERROR_AUTHENTICATION_FAILURE] as authenticationResponse status is FAILURE.", new Throwable().getStackTrace()[0].getLineNumber());
                return new AutoEnrollmentResponse(null, "FAILURE", "error_authentication_failure");
            }
            else
            {
                // Otherwise the authentication result's transaction ID, status and error code are
                // passed through.
                Logger.e("AutoEnrollmentResponse autoEnrollAccount", authenticationResponse.getErrorCode() + " :: returned error_code from the server.", new Throwable().getStackTrace()[0].getLineNumber());
                return new AutoEnrollmentResponse(authenticationResponse.getTransactionId(), authenticationResponse.getStatus(), authenticationResponse.getErrorCode());
            }

        }

        // Reached only when the acknowledgement status is neither FAILURE nor SUCCESS, and null is
        // then returned.
        long endTime = System.nanoTime();

        logMethodExecutionDuration(startTime, endTime, "AutoEnrollmentResponse autoEnrollAccount");

        return null;
    }

    /**
     * Configure SSL pinning of server certificates from application. The given configuration is handed to the server connection, also when
     * the response is a failure.
     *
     * @param obj Configuration object containing details of pinned certificates.
     *
     * @return SSLPinningConfigResponse returning success when pinning is not required, or when it is required and certificates are given.
     *         Returns ERROR_PINNING_CONFIG when the object is null or the certificate list is null or empty.
     */
    public SSLPinningConfigResponse configureSSLPinning(SSLPinningConfigs obj)
    {
        // The result starts as a failure, so only the branches below can produce SUCCESS.
        SSLPinningConfigResponse resp = new SSLPinningConfigResponse("FAILURE", "ERROR_PINNING_CONFIG", "SSL pinning config failed due to invalid input");

        // Pinning required with a non-empty certificate list gives SUCCESS, and required with a
        // null or empty list gives ERROR_PINNING_CONFIG. A null object also gives that error, and
        // a non-null object that does not require pinning gives SUCCESS.
        if (null != obj && obj.isPinningRequired())
        {
            if (null == obj.getCertificateList())
                resp = new SSLPinningConfigResponse("FAILURE", "ERROR_PINNING_CONFIG", "SSL pinning config certificates array is null or empty");
            else if (0 == obj.getCertificateList().size())
                resp = new SSLPinningConfigResponse("FAILURE", "ERROR_PINNING_CONFIG", "SSL pinning config certificates size is Zero");
            else
            {
                resp = new SSLPinningConfigResponse("SUCCESS");

            }
        }
        else if (null == obj)
        {
            resp = new SSLPinningConfigResponse("FAILURE", "ERROR_PINNING_CONFIG", "SSL pinning config object is null");
        }
        else
        {
            // pinning is not required
            resp = new SSLPinningConfigResponse("SUCCESS");

        }

        // Details are logged whenever certificates are present, even when pinning is not required.
        if (null != obj && null != obj.getCertificateList() && 0 != obj.getCertificateList().size())
        {

            Logger.d("configureSSLPinning", "isSSLPinningRequired :: " + obj.isPinningRequired() + " , No. of certificate(s) :: " + obj.getCertificateList().size() + " , " + " Pinning Method::" + obj
                    .getPinningMethod(), new Throwable().getStackTrace()[0].getLineNumber());
        }

        ServerConnection.setSslConfigObject(obj);

        if ("SUCCESS".equals(resp.getStatus()))
        {
            Logger.d("configureSSLPinning", "configureSSLPinning response status : :: " + resp.getStatus(), new Throwable().getStackTrace()[0].getLineNumber());
        }
        else
        {
            Logger.e("configureSSLPinning", "configureSSLPinning response status : :: " + resp.getStatus() + " : " + resp.getErrorCode() + " : " + resp.getErrorMessage(), new Throwable().getStackTrace()[0].getLineNumber());
        }
        return resp;
    }

    /**
     * Returns the first of the distinct service URLs stored for the accounts.
     *
     * @return the first service URL, or null if none is stored.
     */
    private String getServerURL()
    {
        String serverURL = null;
        String[] lAllServerURLs;
        Mobile3DSDBStore mobile3dsDBStore = OTPLib.getInstance().getMobile3DSDBStore();
        lAllServerURLs = mobile3dsDBStore.loadAllDistinctMobile3DSServiceURLs();
        // Returns null when no URL is stored. With several URLs, the store's order decides which
        // one comes first.
        if (lAllServerURLs != null && lAllServerURLs.length > 0)
        {
            serverURL = lAllServerURLs[0];
        }
        return serverURL;
    }

    protected JSONObject parseJsonResponse(final String ajsonStringObject)
    {
        JSONObject jsonObject = null;
        try
        {
            // Invalid JSON is logged rather than thrown, and null is returned instead.
            jsonObject = new JSONObject(ajsonStringObject);
        }
        catch (JSONException e)
        {
            Logger.e("JSONException", "Exception occurred while Parse String to JSONObject : " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
        }
        return jsonObject;
    }

    @Deprecated
    public Boolean isDeviceJailBroken()
    {
        // The rooted-device check is delegated to CAAndroidTools, and its result is autoboxed to
        // Boolean.
        return CAAndroidTools.isDeviceRooted();
    }

}
