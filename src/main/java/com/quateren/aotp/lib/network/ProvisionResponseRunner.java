/*
 * Finishes PIN-based provisioning on a worker thread. It saves the account from the earlier reply
 * XML with the PIN, then either reports completion or uploads the account's roaming keys. The
 * upload is posted as message type 4, and handleResponse reports a type 4 reply as provisioning
 * success. Any exception here goes through handleError as type 4 with code 1.
 */
package com.quateren.aotp.lib.network;

import com.quateren.aotp.lib.Account;

import java.net.HttpURLConnection;
import java.util.Hashtable;

final class ProvisionResponseRunner
  implements Runnable
{
	   private String xml;
	   private String url;
	   private String activationCode;
	   private StringBuffer pin;
	   private HttpURLConnection connection;
	   private String userId;
	   private CommunicationProvider provider;

	   ProvisionResponseRunner(CommunicationProvider provider, String xml, String url, String activationCode, StringBuffer pin, HttpURLConnection connection, String userId)
	   {
	     this.provider = provider;
	     this.xml = xml;
	     this.url = url;
	     this.activationCode = activationCode;
	     this.pin = pin;
	     this.connection = connection;
	     this.userId = userId;
	   }

	   public final void run() {
	     try {
	       String isRoaming = XmlParser.getNodeValue(this.xml, "roam");
	       boolean isRoam = isRoaming.equalsIgnoreCase("true");

	       String xmlns = XmlParser.getAttributeValue(this.xml, "response", "xmlns");
	       
	       // An xmlns on the response element that ends in 2.0 marks the newer format; a missing
	       // attribute counts as the older one.
	       boolean is20Response = xmlns != null ? xmlns.endsWith("2.0") : false;
	       
	       Account acc = this.provider.saveAccount(this.url, this.xml, this.activationCode, this.pin);

	       // only non-roaming TOTP accounts from a 2.0 response upload their keys
	       if ((isRoam) || (!is20Response) || (!acc.algo.equalsIgnoreCase("totp")))
	       {
	         Hashtable callbackParams = new Hashtable();
	         callbackParams.put("REQUESTTYPE", "provisioning");
	         callbackParams.put("URL", this.url);
	         callbackParams.put("USER_ID", this.userId);
	         callbackParams.put("ACTIVATION_CODE", this.activationCode);

	         callbackParams.put("ACCOUNT_KEY", acc.getId());
	         callbackParams.put("PIN_VALUE", "");
	         callbackParams.put("CALLBACK_STATE", "CB_STATE_DONE");
	         this.provider.makeCallback("success", callbackParams);
	       }
	       else
	       {
	         Hashtable params = new Hashtable();
	         params.put("mode", "identify");
	         // The OTP is generated in identify mode with the same PIN and is posted together with
	         // the keys.
	         String otp = this.provider.api.generateOTP(acc.getId(), this.pin.toString(), params);
	         CommunicationProvider.log("Generated OTP for Upload Keys");
	         String roamingKeys = this.provider.api.getRomingKeys(acc);

	         Hashtable params1 = new Hashtable();
	         params1.put("reqtype", "uploadkey");
	         params1.put("uid", acc.accountId);
	         params1.put("uids", acc.getAttribute("UIDS"));
	         params1.put("keys", roamingKeys);
	         params1.put("otp", otp);
	         params1.put("code", this.activationCode);
	         // uidf carries the account's ID, so handleResponse can name the account in
	         // ACCOUNT_KEY when the upload reply arrives.
	         params1.put("uidf", acc.getId());
	         new PostRequestTask(this.provider, 4, acc.provUrl, params1, this.connection).send();
	       }
	     }
	     catch (Exception e) {
	       CommunicationProvider.log("Error in provisionUsingResponseParams " + e);
	       this.provider.handleError(4, QuaterenOTPCommException.create(1));
	     }
	   }
}
