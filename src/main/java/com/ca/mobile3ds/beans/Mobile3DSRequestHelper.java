/*
 * Builds the JSON request bodies the SDK sends to its server for account activation, auto
 * enrollment, acknowledgements, transaction authentication and cancellation, account deletion and
 * account verification. Every builder adds the shared device_params object from
 * DeviceParams.getDeviceParamsJson, so DeviceParams.initContext must have been called first,
 * otherwise that call throws Mobile3DSException. Most builders convert JSONException into
 * Mobile3DSException, some from the exception's message and some from its cause;
 * createLinkedAccountAckRequest and createDeleteAllAccountRequest declare JSONException and let it
 * through. Each builder returns the serialized string, not the JSONObject.
 */
package com.ca.mobile3ds.beans;

import com.ca.mobile3ds.aotp.Mobile3DSAccount;
import com.ca.mobile3ds.util.Mobile3DSException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides methods for formatting the request structure of the API
 * calls and provide the same in
 * a defined JSON format
 */
public class Mobile3DSRequestHelper {

	/**
	 * Sends master_account_required as true only when masterAccountCheck is false; when it is true
	 * the key is left out entirely.
	 */
	public static String createAccountActivationRequest(String refID,
			String activationCode, boolean masterAccountCheck)
			throws Mobile3DSException {

		String accountActivationRequest;
		JSONObject accountActivationRequestJson = new JSONObject();
		try {

			accountActivationRequestJson.put(
					"transaction_ref_id", refID);
			accountActivationRequestJson.put(
					"activation_code", activationCode);

			if (!masterAccountCheck) {
				accountActivationRequestJson.put(
						"master_account_required", true);
			}
			accountActivationRequestJson.put("device_params",
					DeviceParams.getDeviceParamsJson());
		} catch (JSONException e) {
			throw new Mobile3DSException(e.getMessage());
		} catch (Mobile3DSException e) {
            // Rethrown without wrapping; inside this block it can only come from
            // getDeviceParamsJson when no context is set.
            throw e;
        }
		accountActivationRequest = accountActivationRequestJson.toString();
		return accountActivationRequest;
	}

	/**
	 * The four string values are copied as given, auth_nstrikes included as a string rather than a
	 * number.
	 */
	public static String createAutoEnrollmentRequest(String enrollmentId,
			String enrOtp, String autoEnrAuthMethod, String autoEnrAuthNstrikes, JSONObject processResult)
			throws Mobile3DSException {

		String autoEnrollAccountRequest;
		JSONObject autoEnrollAccountRequestJson = new JSONObject();

		try {
			autoEnrollAccountRequestJson.put("auto_enroll_id", enrollmentId);
			autoEnrollAccountRequestJson.put("activation_code", enrOtp);
			autoEnrollAccountRequestJson.put("auth_method", autoEnrAuthMethod);
			autoEnrollAccountRequestJson.put("auth_nstrikes", autoEnrAuthNstrikes);
			autoEnrollAccountRequestJson.put("device_params",
					DeviceParams.getDeviceParamsJson());

		} catch (JSONException e) {
			throw new Mobile3DSException(e.getMessage());
		} catch (Mobile3DSException e) {
            throw e;
        }
		autoEnrollAccountRequest = autoEnrollAccountRequestJson.toString();
		return autoEnrollAccountRequest;
	}

	/**
	 * Produces one activation_params entry per request, in array order, each holding that
	 * request's reference id and activation code; an empty array yields an empty activation_params
	 * list. As in the single activation builder, master_account_required is sent as true only when
	 * the flag argument is false.
	 */
	public static String createBulkAccountActivationRequest(
			AccountActivationRequest[] partialActivationRequests,
			boolean masterAccountRequired) throws Mobile3DSException {
		String accountActivationRequest;

		JSONObject accountActivationRequestJson = new JSONObject();
		JSONArray activationParams = new JSONArray();

		try {
			for (AccountActivationRequest activationRequest : partialActivationRequests) {
				JSONObject activationParamsJSON = new JSONObject();
				activationParamsJSON.put(
						"transaction_ref_id",
						activationRequest.getActivationRefId());
				activationParamsJSON.put("activation_code",
						activationRequest.getActivationCode());
				activationParams.put(activationParamsJSON);

			}

			if (!masterAccountRequired) {
				accountActivationRequestJson.put(
						"master_account_required", true);
			}

			accountActivationRequestJson.put(
					"activation_params", activationParams);

			accountActivationRequestJson.put("device_params",
					DeviceParams.getDeviceParamsJson());

		} catch (JSONException e) {
			throw new Mobile3DSException(e.getMessage());
		} catch (Mobile3DSException e) {
            throw e;
        }

		accountActivationRequest = accountActivationRequestJson.toString();

		return accountActivationRequest;
	}

	/**
	 * A true status produces a FAILURE acknowledgement with the message Database Error and, when
	 * master_account is non-null, a nested master_account object with its id and org name; a false
	 * status produces SUCCESS and never includes the master account. account must be non-null
	 * because its id is read first. The transaction id and auto enroll id are written for both
	 * outcomes.
	 */
	public static String createAccountActivationAcknowledgementRequest(
			Mobile3DSAccount account, Mobile3DSAccount master_account,
			boolean status, String transactionId, String auto_enrollId) throws Mobile3DSException {
		String accountActivationAckRequest;
		JSONObject accountActivationAckRequestJson = new JSONObject();

		try {
			accountActivationAckRequestJson.put("account_id",
					account.getAccountId());

			if (status) {
				accountActivationAckRequestJson.put("status",
						"FAILURE");
				accountActivationAckRequestJson.put("message",
						"Database Error");

				if (master_account != null) {
					JSONObject masterAccountJSON = new JSONObject();
					masterAccountJSON.put("account_id",
							master_account.getAccountId());
					masterAccountJSON.put("org_name",
							master_account.getOrgName());
					accountActivationAckRequestJson.put(
							"master_account", masterAccountJSON);
				}

			} else {
				accountActivationAckRequestJson.put("status",
						"SUCCESS");
			}

			accountActivationAckRequestJson.put(
					"device_params",
					DeviceParams.getDeviceParamsJson());
			accountActivationAckRequestJson.put(
					"sa_transaction_id", transactionId);
			accountActivationAckRequestJson.put(
					"auto_enroll_id", auto_enrollId);
		} catch (JSONException e) {
			throw new Mobile3DSException(e.getMessage());
		} catch (Mobile3DSException e) {
            throw e;
        }

		accountActivationAckRequest = accountActivationAckRequestJson
				.toString();

		return accountActivationAckRequest;
	}

	/**
	 * Splits the cached activation results into success and failure lists, adds the master account
	 * when one is cached, then the transaction reference id and device params.
	 */
	public static String createLinkedAccountAckRequest(
			ActivationResponseCache cachedActivationResponse)
			throws JSONException, Mobile3DSException {

		String linkedAccountAckRequest;
		AccountActivationResponseDetails activationResponseDetails;
		Collection<AccountActivationResponseDetails> activationResponseDetailsCollection = cachedActivationResponse
				.getRefIdToActDetailsMap().values();
		List<AccountActivationResponseDetails> activationResponseDetailsList = new ArrayList<AccountActivationResponseDetails>(
				activationResponseDetailsCollection);
		JSONObject linkedAccountAckRequestJson = new JSONObject();

		JSONArray activationSuccessRefIdJSON = new JSONArray();
		JSONArray activationFailureRefIdJSON = new JSONArray();
		
		// Entries are visited in the order the map's values() returns them. For example, entries
		// SUCCESS with account A, FAILURE with account B and FAILURE with no account give success
		// [A] and failure [B]; the third is dropped. A SUCCESS entry must have an account and
		// every entry a non-null status, or this loop throws NullPointerException.
		for (int i=0; i<activationResponseDetailsList.size();i++) {
			activationResponseDetails = activationResponseDetailsList.get(i);
			JSONObject activationRefId = new JSONObject();
			if(activationResponseDetails.getStatus().equals("SUCCESS")){
				activationRefId.put("account_id", activationResponseDetails.getAccount().getAccountId());
				activationRefId.put("transaction_ref_id", activationResponseDetails.getReferenceId());
				activationSuccessRefIdJSON.put(activationRefId);
			}else{
				if(activationResponseDetails.getAccount() != null)		//Failed activations are reported only when they have an account
				{
					activationRefId.put("account_id", activationResponseDetails.getAccount().getAccountId());
					activationRefId.put("transaction_ref_id", activationResponseDetails.getReferenceId());
					activationFailureRefIdJSON.put(activationRefId);
				}
			}
		}

		// Added only when a master account is cached; its user_cred_profile is sent under the key
		// user_profile_name.
		if (cachedActivationResponse.getMasterAccount() != null) {
			JSONObject masterAccountJSON = new JSONObject();
			masterAccountJSON
					.put("account_id", cachedActivationResponse
							.getMasterAccount().getAccountId());
			masterAccountJSON.put("org_name",
					cachedActivationResponse.getMasterAccount().getOrgName());
			masterAccountJSON.put("user_profile_name",
					cachedActivationResponse.getMasterAccount()
							.getUser_cred_profile());
			linkedAccountAckRequestJson.put("master_account",
					masterAccountJSON);
		}

		linkedAccountAckRequestJson.put(
				"transaction_ref_id",
				cachedActivationResponse.getSaTransactionId());
		linkedAccountAckRequestJson.put("device_params",
				DeviceParams.getDeviceParamsJson());

		// Either array is omitted when empty, so a cache with no qualifying entries yields a
		// request with neither success nor failure.
		if (activationSuccessRefIdJSON.length() > 0) {
			linkedAccountAckRequestJson.put("success",
					activationSuccessRefIdJSON);
		}
		
		if (activationFailureRefIdJSON.length() > 0) {
			linkedAccountAckRequestJson.put("failure",
					activationFailureRefIdJSON);
		}
		
		linkedAccountAckRequest = linkedAccountAckRequestJson.toString();
		return linkedAccountAckRequest;
	}

	/**
	 * Password, auth method and strike count are written as given; device_params is the only
	 * derived field.
	 */
	public static String createAuthenticateTransactionRequest(
			String deviceToken, String accountId, String transactionId,
			String password, String authMethod, String authNStrikes) throws Mobile3DSException {

		String authenticateTransactionRequest;
		JSONObject authenticateTransactionJson = new JSONObject();

		try {

			authenticateTransactionJson.put("account_id",
					accountId);
			authenticateTransactionJson.put(
					"sa_transaction_id", transactionId);
			authenticateTransactionJson.put("password",
					password);
			authenticateTransactionJson.put("auth_method", authMethod);
			authenticateTransactionJson.put("auth_nstrikes", authNStrikes);
			authenticateTransactionJson.put("device_params",
					DeviceParams.getDeviceParamsJson());
		} catch (JSONException e) {
            throw new Mobile3DSException(e.getMessage());
        } catch (Mobile3DSException e) {
            throw e;
        }

		authenticateTransactionRequest = authenticateTransactionJson.toString();
		return authenticateTransactionRequest;
	}

	public static String createCancelTransactionRequest(String accountId,
			String transactionId, String authMethod, String authNStrikes) throws Mobile3DSException {

		String cancelTransactionRequest;
		JSONObject cancelTransactionRequestJson = new JSONObject();

		try {

			cancelTransactionRequestJson.put("account_id",
					accountId);
			cancelTransactionRequestJson.put(
					"sa_transaction_id", transactionId);
			cancelTransactionRequestJson.put("auth_method", authMethod);
			cancelTransactionRequestJson.put("auth_nstrikes", authNStrikes);
			cancelTransactionRequestJson.put("device_params",
					DeviceParams.getDeviceParamsJson());
		} catch (JSONException e) {
			throw new Mobile3DSException(e.getCause());
		} catch (Mobile3DSException e) {
			throw e;
		}
		cancelTransactionRequest = cancelTransactionRequestJson.toString();
		return cancelTransactionRequest;
	}

	public static String createAccountDeletionRequest(String accountId,
			String accountType, String deviceProfileName, String userProfileName, String orgName)
			throws Mobile3DSException {

		String deleteAccountRequest;
		JSONObject deleteAccountRequestJson = new JSONObject();

		try {
			deleteAccountRequestJson.put("account_id",
					accountId);
			deleteAccountRequestJson.put("device_profile_name",
					deviceProfileName);
			deleteAccountRequestJson.put("user_profile_name", userProfileName);
			deleteAccountRequestJson.put("org_name", orgName);			

			deleteAccountRequestJson.put("device_params",
					DeviceParams.getDeviceParamsJson());
			deleteAccountRequestJson.put("account_type",
					accountType);			

		} catch (JSONException e) {
			throw new Mobile3DSException(e.getCause());
		} catch (Mobile3DSException e) {
			throw e;
		}

		deleteAccountRequest = deleteAccountRequestJson.toString();
		return deleteAccountRequest;

	}

	/**
	 * Accounts whose type equals MASTER fill a single master_account object, so if several are
	 * MASTER each overwrites the previous one's fields and the last wins. Every other type becomes
	 * a user_accounts entry with id and org name only, without the user profile name a master
	 * carries. Each section is added only if at least one matching account was seen, so an empty
	 * list produces a request with device_params alone.
	 */
	public static String createDeleteAllAccountRequest(
			List<Mobile3DSAccount> activatedMobile3DSAccounts)
			throws JSONException, Mobile3DSException {

		String deleteAllAccountRequest;
		JSONObject deleteAllAccountRequestJSON = new JSONObject();
		JSONObject masterAccountJSON = new JSONObject();
		JSONArray primaryAccountJSON = new JSONArray();

		boolean isMasterActivated = false;
		boolean isPrimaryActivated = false;

		for (Mobile3DSAccount mobile3dsAccount : activatedMobile3DSAccounts) {
			if (mobile3dsAccount.getAccountType().equals("MASTER")) {
				masterAccountJSON.put("account_id",
						mobile3dsAccount.getAccountId());
				masterAccountJSON.put("org_name",
						mobile3dsAccount.getOrgName());
				masterAccountJSON.put("user_profile_name",
						mobile3dsAccount.getUser_cred_profile());
				isMasterActivated = true;

			} else {
				JSONObject primaryAccount = new JSONObject();
				primaryAccount.put("account_id",
						mobile3dsAccount.getAccountId());
				primaryAccount.put("org_name",
						mobile3dsAccount.getOrgName());
				primaryAccountJSON.put(primaryAccount);
				isPrimaryActivated = true;

			}

		}

		if (isMasterActivated) {
			deleteAllAccountRequestJSON.put("master_account",
					masterAccountJSON);
		}

		if (isPrimaryActivated) {
			deleteAllAccountRequestJSON.put("user_accounts",
					primaryAccountJSON);
		}

		deleteAllAccountRequestJSON.put("device_params",
				DeviceParams.getDeviceParamsJson());

		deleteAllAccountRequest = deleteAllAccountRequestJSON.toString();
		return deleteAllAccountRequest;
	}
	
	/**
	 * Parameter names differ from the keys they fill: aOTPDeviceID goes to account_id, accountType
	 * to org_name and accountID to profile_name. The three trailing fields are added only when
	 * non-null. Only JSONException is caught here; a Mobile3DSException from getDeviceParamsJson
	 * passes straight to the caller.
	 */
	public static String createAccountVerificationRequest(String aOTPDeviceID,
			String accountType, String accountID, String password, String autoEnrollId, String authMethod,
			String authNstrikes) throws Mobile3DSException {

		JSONObject accountVerificationRequestJson = new JSONObject();

		try {

			accountVerificationRequestJson.put("account_id",
					aOTPDeviceID);
			accountVerificationRequestJson.put("org_name",
					accountType);
			accountVerificationRequestJson.put("profile_name",
					accountID);
			accountVerificationRequestJson
					.put("password", password);
			accountVerificationRequestJson.put("device_params",
					DeviceParams.getDeviceParamsJson());
			if (autoEnrollId != null) {
				accountVerificationRequestJson.put("auto_enroll_id",
						autoEnrollId);
			}
			if (authMethod != null) {
				accountVerificationRequestJson.put("auth_method", authMethod);
			}
			if (authNstrikes != null) {
				accountVerificationRequestJson.put("auth_nstrikes",
						authNstrikes);
			}
		} catch (JSONException e) {
			throw new Mobile3DSException(e.getCause());
		}
		return accountVerificationRequestJson.toString();
	}

}
