/*
 * Sends OTP provisioning and resynchronization requests on background threads and turns server
 * replies into status maps for one registered callback. provisionRequest and syncRequest check the
 * caller's Hashtable, then start a runner thread that posts through PostRequestTask.
 * handleResponse interprets a reply by the numeric message type in its params: 0 is first-stage
 * provisioning, 1 is softsync and 4 is key upload. Provisioning takes two steps when the server
 * asks for a PIN: the callback gets the reply XML, and the caller calls provisionRequest again
 * with that XML and a PIN. setCallback must come first, and every result goes out through
 * makeCallback or handleError.
 */
package com.quateren.aotp.lib.network;

import com.quateren.aotp.lib.API;
import com.quateren.aotp.lib.Account;
import com.quateren.aotp.lib.Err;
import com.quateren.aotp.lib.OTPException;
import com.quateren.base.encoding.UrlEncoder;
import com.quateren.base.logging.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class CommunicationProvider implements IQuaterenOTPComm
{
	   /**
	    * The single receiver of all results and errors; it is null until setCallback, and both
	    * validators reject requests while it is null.
	    */
	   private IQuaterenAppCallback callback;
	   /**
	    * Package-visible so ProvisionResponseRunner can generate OTPs and read roaming keys
	    * through the same API instance.
	    */
	   API api;

	   public CommunicationProvider(API api)
	   {
	     this.api = api;
	   }

	   /**
	    * Reads the whole reply body as UTF-8. With a known length it fills a buffer of exactly
	    * that size, looping because read may return fewer bytes; if the stream ends early only the
	    * bytes read are decoded, so a declared 10 with 7 delivered gives a 7-byte string. Failures
	    * are logged and rethrown as a plain Exception holding the original text, and the finally
	    * block always tries to close the stream.
	    */
	   final String getConectionData(URLConnection connection) throws Exception{
	     String resp = null;
	     InputStream instr = null;
	     try {
	       instr = connection.getInputStream();
	       int contentlengh = connection.getContentLength();
	       log("Content length of the Response " + contentlengh);
	       // getContentLength returns -1 when the length is unknown, so the body is read one byte
	       // at a time until end of stream.
	       if (contentlengh == -1) {
	         ByteArrayOutputStream bos = new ByteArrayOutputStream();
	         int i;
	         while ((i = instr.read()) != -1)
	           bos.write((byte)i);
	         resp = new String(bos.toByteArray(), "UTF-8");
	         bos.close();
	       } else {
	         byte[] b = new byte[contentlengh];
	         int total = 0;
	         // a single read may return fewer bytes than requested
	         while (total < contentlengh) {
	           int n = instr.read(b, total, contentlengh - total);
	           if (n == -1)
	             break;
	           total += n;
	         }
	         resp = new String(b, 0, total, "UTF-8");
	       }
	       log("resp! " + resp.length() + " chars");
	     } catch (Exception e) {
	       log("Unable to read from the Stream! " + e);
	       throw new Exception("Unable to read from the Stream " + e);
	     } finally {
	       try {
	         instr.close();
	       }
	       catch (Exception ignored) {
	       }
	     }
	     return resp;
	   }

	   private String getNodeValue(String aResponse, String aNodeName)
	   {
	     return XmlParser.getNodeValue(aResponse, aNodeName);
	   }

	   /**
	    * Builds a form body such as a=1&b=2, passing only the values through UrlEncoder. Hashtable
	    * enumeration order is unspecified, so pair order is not fixed. A null table yields null,
	    * and a key or value that is not a String fails the cast and surfaces as an Exception with
	    * an empty message.
	    */
	   final String getPOSTData(Hashtable reqparam)
	     throws Exception
	   {
	     String data = null;
	     if (reqparam == null)
	       return null;
	     try {
	       StringBuffer postData = new StringBuffer();

	       Enumeration e = reqparam.keys();

	       while (e.hasMoreElements()) {
	         if (postData.length() != 0)
	           postData.append("&");
	         String name = (String)e.nextElement();
	         String value = UrlEncoder.encode((String)reqparam.get(name));
	         postData.append(name + "=" + value);
	       }

	       log("post data: " + postData.length() + " chars");
	       data = postData.toString();
	     } catch (Exception e) {
	       log("Error constructing post data " + e);
	       throw new Exception("");
	     }
	     return data;
	   }

	   /**
	    * Maps a message type to the REQUESTTYPE reported to the callback: 0 and 4 both read as
	    * provisioning, 1 as softsync, and any other type as an empty string.
	    */
	   private String getRequestType(int nTypeofMessage)
	   {
	     String requestType = "";
	     switch (nTypeofMessage)
	     {
	     case 0: 
	       requestType = "provisioning";
	       break;
	     case 4: 
	       requestType = "provisioning";
	       break;
	     case 1: 
	       requestType = "softsync";
	       break;
	     }

	     return requestType;
	   }

	   /**
	    * Reports a failure with status fail, carrying ERR_CODE as a decimal string plus ERR_MSG
	    * and INTERNAL_ERROR. Hashtable rejects null values, so a null message or raw message makes
	    * put throw out of this method; the callers in handleResponse catch that and report again
	    * with another message.
	    */
	   final synchronized void handleError(int nTypeofMessage, QuaterenOTPCommException commexception)
	   {
	     if (this.callback == null) {
	       log("Callback is null and hence unable to notify the caller about the error !!");
	       return;
	     }
	     String requestType = getRequestType(nTypeofMessage);
	     Hashtable errorParams = new Hashtable();
	     errorParams.put("REQUESTTYPE", requestType);

	     errorParams.put("ERR_CODE", commexception.getCode() + "");
	     errorParams.put("ERR_MSG", commexception.getMessage());
	     errorParams.put("INTERNAL_ERROR", commexception.getRawMessage());

	     makeCallback("fail", errorParams);
	   }

	   /**
	    * params must hold type as a numeric string, url, reqparams (the posted form map) and, for
	    * provisioning, activationcode; aResponse is the raw XML body. Success goes through
	    * makeCallback and failure through handleError, and an exception inside a case becomes a
	    * code 1 error (code 20 for softsync).
	    */
	   final void handleResponse(Map params, String aResponse)
	   {
	     int nTypeofMessage = Integer.parseInt((String)params.get("type"));
	     String url = (String)params.get("url");
	     String activatioCode;
	     String clientts;
	     // With no callback there is nobody to notify, so the reply is dropped after logging.
	     if (this.callback == null) {
	       log("Callback is null and hence unable to notify the caller about the server response !!");
	       return;
	     }

	     Hashtable callbackParams = new Hashtable();
	     
	     switch (nTypeofMessage) {
	     // Upload-key reply: the body is not inspected, and success names the account found by the
	     // uidf value that ProvisionResponseRunner posted.
	     case 4:
	       try {
	         Map reqparams = (Map)params.get("reqparams");
	         log("uploadkey response received");
	         String accountID = (String)reqparams.get("uidf");

	         // mask all but the first two and the last two characters
	         String accountIDSaved = accountID;
	         // IDs of four characters or fewer are logged as they are; abcdef, for example, is
	         // logged as ab**ef.
	         if (accountIDSaved.length() > 4)
	           accountIDSaved = accountIDSaved.replaceAll("(?<!^.?).(?!.?$)", "*");
	         log("accountID: " + accountIDSaved);
	         Account acc = this.api.getAccount(accountID);
	         activatioCode = (String)params.get("activationcode");

	         String userID = (String)reqparams.get("uid");

	         callbackParams.put("REQUESTTYPE", "provisioning");
	         callbackParams.put("URL", url);
	         callbackParams.put("USER_ID", userID);
	         callbackParams.put("ACTIVATION_CODE", activatioCode);
	         callbackParams.put("ACCOUNT_KEY", acc.getId());
	         callbackParams.put("PIN_VALUE", "");
	         callbackParams.put("CALLBACK_STATE", "CB_STATE_DONE");
	         makeCallback("success", callbackParams);
	       } catch (Exception e) {
	         try {
	           handleError(nTypeofMessage, new QuaterenOTPCommException(1, "" + e, "Error in Upload request response handling ", null));
	         } catch (Exception e1) {
	           // reporting the error failed; report that failure instead
	           handleError(nTypeofMessage, new QuaterenOTPCommException(1, "Exception while handling response of type :" + getRequestType(nTypeofMessage), "" + e1, null));
	         }
	       }

	       break;
	     case 0:
	       try {
	         log("Provision request(part 1) response received");

	         // A null body skips the status checks and goes straight to parsing.
	         if (aResponse != null) {
	           // A status of failure, and any status other than success, both become error 22 with
	           // the server's msg (or a default text) and its errcode.
	           if (isError(aResponse)) {
	             String msg = getNodeValue(aResponse, "msg");
	             if ((msg == null) || (msg.trim().length() == 0)) {
	               msg = "Error in data from Server";
	             }
	             String errCode = getNodeValue(aResponse, "errcode");
	             handleError(nTypeofMessage, new QuaterenOTPCommException(22, msg, errCode, null));
	             return;
	           }
	           if (!isSuccess(aResponse)) {
	             String msg = getNodeValue(aResponse, "msg");
	             if ((msg == null) || (msg.trim().length() == 0)) {
	               msg = "Error in data from Server";
	             }
	             String errCode = getNodeValue(aResponse, "errcode");
	             handleError(nTypeofMessage, new QuaterenOTPCommException(22, msg, errCode, null)); return;
	           }
	         }

	         activatioCode = (String)params.get("activationcode");
	         // Client time in whole seconds is added to the XML (5500 ms gives 5), so saveAccount
	         // can pass it to resync along with the server's utc.
	         clientts = (System.currentTimeMillis() / 1000L + "");
	         aResponse = XmlParser.appendResponseElement(aResponse, "clientts", clientts);
	         int nMpl = XmlParser.parseMpl(aResponse);
	         Map reqparams = (Map)params.get("reqparams");
	         callbackParams.put("REQUESTTYPE", "provisioning");
	         callbackParams.put("URL", url);
	         callbackParams.put("USER_ID", (String)reqparams.get("uid"));
	         callbackParams.put("ACTIVATION_CODE", activatioCode);

	         String callBackState = "";
	         // A nonzero minimum PIN length means a PIN is required. The XML, now holding
	         // clientts, goes back with PIN_TYPE and MINPINLENGTH, and the caller must call
	         // provisionRequest again with REQUESTTYPE, that XML and PIN_VALUE.
	         if (nMpl != 0) {
	           int pinType = XmlParser.parsePtyp(aResponse);
	           log("pintype: " + pinType);
	           callbackParams.put("PIN_TYPE", pinType + "");
	           callbackParams.put("MINPINLENGTH", nMpl + "");
	           callbackParams.put("XML", aResponse);
	           callBackState = "CB_STATE_PINREQUIRED";
	         } else {
	           // No PIN is needed, so the account is provisioned and saved at once with a null
	           // PIN.
	           Account acc = saveAccount(url, aResponse, activatioCode, null);

	           callbackParams.put("ACCOUNT_KEY", acc.getId());
	           callbackParams.put("PIN_VALUE", "");
	           callBackState = "CB_STATE_DONE";
	         }
	         callbackParams.put("CALLBACK_STATE", callBackState);
	         makeCallback("success", callbackParams);
	       } catch (Exception e) {
	         try {
	           handleError(nTypeofMessage, new QuaterenOTPCommException(1, "Exception while handling response of type :" + getRequestType(nTypeofMessage), " " + e, null));
	         } catch (Exception e1) {
	           handleError(nTypeofMessage, new QuaterenOTPCommException(1, "Exception while handling response of type :" + getRequestType(nTypeofMessage), "" + e1, null));
	         }
	       }

	       break;
	     // Softsync reply: it gets the same status checks as provisioning, then its syncvalue is
	     // applied to the account named by the posted uid.
	     case 1:
	       try
	       {
	         callbackParams.put("REQUESTTYPE", "softsync");

	         if (aResponse != null) {
	           if (isError(aResponse)) {
	             String msg = getNodeValue(aResponse, "msg");
	             if ((msg == null) || (msg.trim().length() == 0)) {
	               msg = "Error in data from Server";
	             }
	             String errCode = getNodeValue(aResponse, "errcode");
	             handleError(nTypeofMessage, new QuaterenOTPCommException(22, msg, errCode, null));
	             return;
	           }
	           if (!isSuccess(aResponse)) {
	             String msg = getNodeValue(aResponse, "msg");
	             if ((msg == null) || (msg.trim().length() == 0)) {
	               msg = "Error in data from Server";
	             }
	             String errCode = getNodeValue(aResponse, "errcode");
	             handleError(nTypeofMessage, new QuaterenOTPCommException(22, msg, errCode, null));
	             return;
	           }
	         }

	         String syncValue = getNodeValue(aResponse, "syncvalue");

	         log("syncvalue: " + syncValue);
	         Map reqparams = (Map)params.get("reqparams");
	         if (syncValue == null) {
	           handleError(nTypeofMessage, new QuaterenOTPCommException(22, "Error in resync", "no syncvalue from the server", null));
	           return;
	         }
	         else {
	           try {
	             // A resync failure is reported here with code 1, with the user ID and sync value
	             // in the raw message, instead of reaching the outer handler.
	             Account acc = this.api.getAccount((String)reqparams.get("uid"));
	             this.api.resync(acc, syncValue);
	           }
	           catch (Exception e) {
	             handleError(nTypeofMessage, new QuaterenOTPCommException(1, "Error in resync", "Error in resync for userID: " + (String)reqparams.get("uid") + ", syncvalue: " + syncValue + " Error " + e, null));
	             return;
	           }

	         }

	         // Success carries only REQUESTTYPE, because resync has already updated the account.
	         makeCallback("success", callbackParams);
	       } catch (Exception e) {
	         try {
	           log("SYNC_REQUEST Error trace: " + e);
	           handleError(nTypeofMessage, new QuaterenOTPCommException(20, "Unknown reponse Msg" + aResponse, null)); return;
	         } catch (Exception e1) {
	           handleError(nTypeofMessage, new QuaterenOTPCommException(1, "Exception while handling response of type :" + getRequestType(nTypeofMessage), "" + e1, null));
	         }
	       }

	       break;
	     // An unknown message type is reported as code 1 with the raw reply, and getRequestType
	     // gives it an empty REQUESTTYPE.
	     default:
	       try {
	         handleError(nTypeofMessage, new QuaterenOTPCommException(1, "Unknown reponse Msg" + aResponse, aResponse, null));
	       } catch (Exception e) {
	         handleError(nTypeofMessage, new QuaterenOTPCommException(1, "Exception while handling response of type :" + getRequestType(nTypeofMessage), "" + e, null)); } break;
	       }
	   }

	   /**
	    * If getNodeValue yields null, equalsIgnoreCase returns false, so such a reply matches
	    * neither this check nor isSuccess.
	    */
	   private boolean isError(String aResponse)
	   {
	     return "failure".equalsIgnoreCase(getNodeValue(aResponse, "status"));
	   }

	   private boolean isSuccess(String aResponse)
	   {
	     return "success".equalsIgnoreCase(getNodeValue(aResponse, "status"));
	   }

	   public static void log(String message)
	   {
	     DebugLog.log("Lib:CL -" + message);
	   }

	   /**
	    * Hands a result to the client while holding the callback's lock, so replies from different
	    * worker threads arrive one at a time. Exceptions thrown by the client, and the one that a
	    * null callback causes in the synchronized statement, are logged and never reach the error
	    * path.
	    */
	   final void makeCallback(String status, Hashtable callbackParams)
	   {
	     try
	     {
	       synchronized (this.callback) {
	         this.callback.callback(status, callbackParams);
	       }
	     } catch (Exception e) {
	       log("Exception in client callback().  " + e);
	     }
	   }

	   /**
	    * Provisions the account from the reply XML and PIN and stores it. Non-HOTP accounts with a
	    * non-empty utc are first resynced from the server utc and the clientts added by
	    * handleResponse, then reloaded so the saved copy has the resync result. OTPException
	    * passes through unchanged; any other exception becomes Err.fromCode(1).
	    */
	   final Account saveAccount(String url, String xml, String activationCode, StringBuffer pin) throws OTPException
	   {
	     try
	     {
	       String ns = XmlParser.normalizeUrl(url);
	       String activationCodeSaved = activationCode;
	       if (activationCodeSaved != null && activationCodeSaved.length() > 4)
	         activationCodeSaved = activationCodeSaved.replaceAll("(?<!^.?).(?!.?$)", "*");
	       log(" activationCode: " + activationCodeSaved + " ns: " + ns);
	       Account acc = this.api.provisionAccount(xml, ns, activationCode, pin != null ? pin.toString() : null);
	       String utc = XmlParser.getNodeValue(xml, "utc");
	       String clientts = XmlParser.getNodeValue(xml, "clientts");
	       if ((utc.length() > 0) && (!acc.algo.equalsIgnoreCase("hotp"))) {
	         this.api.resync(acc, utc, clientts);

	         acc = this.api.getAccount(acc.getId());
	       }
	       // The normalized URL becomes provUrl, which syncRequest and the key upload later use as
	       // the post target.
	       acc.provUrl = ns;
	       this.api.saveAccount(acc);
	       return acc;
	     } catch (OTPException e) {
	       System.err.println("Error in saving/provisioning account " + e);
	       throw e;
	     } catch (Exception e) {
	       System.err.println("Unexpected error in saving/provisioning account " + e); }
	     throw Err.fromCode(1);
	   }

	   /**
	    * Checks run in a fixed order, so the first problem decides the code: 24 for no callback;
	    * then 31 for a blank url when no connection is given, or 39 for a connection with no URL;
	    * then 34 for a blank account ID; then 23 for a blank activation code.
	    */
	   private void validateProvisionInput(String url, String accountId, String activationCode, URLConnection connection)
	     throws QuaterenOTPCommException
	   {
	     if (this.callback == null)
	     {
	       throw QuaterenOTPCommException.create(24);
	     }

	     if (connection == null) {
	       if ((url == null) || (url.trim().length() == 0)) {
	         throw QuaterenOTPCommException.create(31);
	       }
	     }
	     else if ((connection.getURL() == null) || (connection.getURL().toString().trim().length() == 0)) {
	       throw QuaterenOTPCommException.create(39);
	     }

	     if ((accountId == null) || (accountId.trim().length() == 0)) {
	       throw QuaterenOTPCommException.create(34);
	     }

	     if ((activationCode == null) || (activationCode.trim().length() == 0))
	       throw QuaterenOTPCommException.create(23);
	   }

	   /**
	    * Same order as provisioning: 24 for no callback, 34 for a null account, then 39 for a
	    * connection with no URL; a null connection is allowed.
	    */
	   private void validateSyncInput(Account account, URLConnection connection)
	     throws QuaterenOTPCommException
	   {
	     if (this.callback == null)
	     {
	       throw QuaterenOTPCommException.create(24);
	     }

	     if (account == null) {
	       throw QuaterenOTPCommException.create(34);
	     }

	     if ((connection != null) && (
	       (connection.getURL() == null) || (connection.getURL().toString().trim().length() == 0)))
	       throw QuaterenOTPCommException.create(39);
	   }

	   /**
	    * Returns once the request is started. Results arrive through the callback.
	    * QuaterenOTPCommException passes through; any other exception becomes code 1.
	    */
	   @Override
	   public void provisionRequest(Hashtable reqParams) throws QuaterenOTPCommException
	   {
	     try {
	       if (reqParams == null) {
	         throw QuaterenOTPCommException.create(1);
	       }
	       String url = (String)reqParams.get("URL");
	       String accountId = (String)reqParams.get("USER_ID");
	       String activationCode = (String)reqParams.get("ACTIVATION_CODE");
	       HttpURLConnection connection = null;
	       Object objchk = reqParams.get("CONN_OBJEC");
	       if ((objchk instanceof HttpURLConnection)) {
	         connection = (HttpURLConnection)objchk;
	       }

	       // A null USER_ID or ACTIVATION_CODE fails on length here, before validation, and comes
	       // out as code 1 from the outer catch.
	       String accountIDSaved = accountId;
	       if (accountIDSaved.length() > 4)
	         accountIDSaved = accountIDSaved.replaceAll("(?<!^.?).(?!.?$)", "*");
	       String activationCodeSaved = activationCode;
	       if (activationCodeSaved.length() > 4)
	         activationCodeSaved = activationCodeSaved.replaceAll("(?<!^.?).(?!.?$)", "*");
	       log("url: " + url + ", accountID: " + accountIDSaved + ", activationCode: " + activationCodeSaved + " connection: " + connection);

	       validateProvisionInput(url, accountId, activationCode, connection);
	       String reqType = (String)reqParams.get("REQUESTTYPE");

	       log("requestType: " + reqType);
	       // a request type means the PIN step of an earlier provisioning response
	       if ((reqType != null) && (!reqType.equals("null")) && (reqType.trim().length() != 0)) {
	         // The second step needs the XML that came back with CB_STATE_PINREQUIRED, and
	         // PIN_VALUE must be a StringBuffer, which is copied.
	         String xml = (String)reqParams.get("XML");
	         if ((xml == null) || (xml.trim().length() == 0)) {
	           throw QuaterenOTPCommException.create(32);
	         }
	         StringBuffer pin = null;
	         Object objchk1 = reqParams.get("PIN_VALUE");
	         if ((objchk1 instanceof StringBuffer))
	           pin = new StringBuffer(objchk1.toString());
	         else {
	           throw QuaterenOTPCommException.create(35);
	         }
	         String pinType = null;
	         int minPinLength = -1;
	         objchk1 = reqParams.get("PIN_TYPE");
	         if ((objchk1 == null) || (!(objchk1 instanceof String)) || (((String)objchk1).trim().length() == 0))
	         {
	           throw new QuaterenOTPCommException(35, " PINTYPE cannot be determined ", null);
	         }

	         try {
	           int curPinType = Integer.parseInt((String)objchk1);
	         }
	         catch (Exception e) {
	           throw new QuaterenOTPCommException(35, " wrong PINTYPE " + e, null);
	         }
	         pinType = (String)objchk1;
	         // PIN type 1 requires the trimmed PIN to parse as an int, so 0042 passes and 12a
	         // fails with code 35.
	         if (Integer.parseInt(pinType) == 1) {
	           try {
	             int pinValInt = Integer.parseInt(pin.toString().trim());
	           } catch (Exception e) {
	             throw new QuaterenOTPCommException(35, " PIN doesn't meet type criteria", null);
	           }
	         }

	         // A missing or non-numeric MINPINLENGTH ends as code 1. A negative value skips the
	         // length check; with 4, the PIN " 123 " trims to 3 characters and is rejected.
	         objchk1 = reqParams.get("MINPINLENGTH");
	         minPinLength = Integer.parseInt((String)objchk1);
	         log("PinLength: " + minPinLength);
	         if ((minPinLength >= 0) && 
	           (pin.toString().trim().length() < minPinLength)) {
	           throw new QuaterenOTPCommException(35, " Min PIN length is " + minPinLength, null);
	         }

	         // Saving the account and any key upload happen on a new thread, and this method
	         // returns as soon as the thread starts.
	         ProvisionResponseRunner respRunner = new ProvisionResponseRunner(this, xml, url, activationCode, pin, connection, accountId);
	         Thread respProcessorThread = new Thread(respRunner);
	         respProcessorThread.start();
	       }
	       else
	       {
	         // First step: reqtype, uid and code are posted as message type 0, the type
	         // handleResponse handles as the first provisioning reply.
	         Hashtable params = new Hashtable();
	         params.put("reqtype", "provisioning");
	         params.put("uid", accountId);
	         params.put("code", activationCode);
	         PostRequestTask task = new PostRequestTask(this, 0, url, params, connection);
	         Thread requestThread = new Thread(new ProvisionRequestRunner(this, task));
	         requestThread.start();
	       }
	     }
	     catch (Exception e) {
	       if ((e instanceof QuaterenOTPCommException))
	         throw ((QuaterenOTPCommException)e);
	       throw QuaterenOTPCommException.create(1);
	     }
	   }

	   @Override
	   public void setCallback(IQuaterenAppCallback callbackObject) throws QuaterenOTPCommException
	   {
	     // Replaces the receiver for later results; makeCallback and handleError read this field
	     // when they run, so replies still in flight go to the callback set at that time.
	     this.callback = callbackObject;
	   }

	   @Override
	   public void syncRequest(Hashtable reqParams) throws QuaterenOTPCommException
	   {
	     // A null table or a wrong-typed entry leaves acc or connection null without throwing, so
	     // validation reports it: a missing ACCOUNT_OBJ gives code 34 once a callback is set.
	     Account acc = null;
	     try {
	       acc = (Account)reqParams.get("ACCOUNT_OBJ");
	     } catch (Exception ignored) {
	     }
	     HttpURLConnection connection = null;
	     try {
	       connection = (HttpURLConnection)reqParams.get("CONN_OBJEC");
	     } catch (Exception ignored) {
	     }
	     try {
	       validateSyncInput(acc, connection);
	       Hashtable params = new Hashtable();
	       params.put("reqtype", "softsync");
	       // uid is the account ID, which handleResponse uses to find the account again for
	       // resync.
	       params.put("uid", acc.getId());
	       params.put("uids", acc.getAttribute("UIDS"));

	       log("Syncing request...(starting thread) to url " + acc.provUrl);
	       // The post goes, as message type 1, to the provUrl that saveAccount stored.
	       PostRequestTask task = new PostRequestTask(this, 1, acc.provUrl, params, connection);
	       Thread requestThread = new Thread(new SyncRequestRunner(this, task));
	       requestThread.start();
	     } catch (Exception e) {
	       if ((e instanceof QuaterenOTPCommException))
	         throw ((QuaterenOTPCommException)e);
	       throw QuaterenOTPCommException.create(1);
	     }
	   }
}
