/*
 * Wraps each backend exchange in one method: it builds a request object from the configured API
 * mode and a URL taken from UrlManager, passes it to HttpRequester.send, casts the reply to a JSON
 * or File response and reads the server's "success" flag. Most methods turn a missing reply or
 * unreadable JSON into false, an empty list or null and log it, while the heap dump methods throw
 * instead so their caller can stop an upload sequence. Several calls write results back into
 * shared state: country code on the Hub, redirection token on UrlManager, session id on the given
 * Session, policies in the Database and template archives on disk.
 */
package com.dorbevex.android.internal.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.norlenor.datawallet.Policy;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.DataWallet;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.UnzipUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to the server
 * Uses HttpRequester to set up & send the HTTP requests
 */
public class RequestManager {

    private static final Ln logger = new Ln(RequestManager.class);

    private final UrlManager urlManager;
    private final DataWallet dataWallet;
    private final MessageHandler messageHandler;
    private final HttpRequester httpRequester;
    /**
     * Read once at construction and passed to every request object, so a mode change in the
     * configuration afterwards is not seen by this instance.
     */
    private final NorleNor.ApiMode apiMode;
    private final Hub hub;

    public RequestManager(@NonNull Hub hub) {
        this(null, hub);
    }

    public RequestManager(@Nullable HttpRequester requester, @NonNull Hub hub) {
        this.urlManager = hub.getUrlManager();
        this.dataWallet = hub.getDataWallet();
        this.messageHandler = hub.getMessageHandler();
        // A supplied requester is used as given; passing null builds a default one from the hub's
        // Android context.
        this.httpRequester = requester == null ?
                new HttpRequester(hub.getContext()) : requester;
        this.apiMode = hub.getNorleNorConfiguration().getApiMode();
        this.hub = hub;
    }

    /**
     * Auth request from a {@link NorleNor.ApiMode} and the auth url.
     * Reads the country code and the {@link String} service_domain redirection token from the response.
     * The HTTP request is sent using a {@link HTTPAuhtorization}.
     *
     * @return true if the request succeeded, false otherwise
     */
    public boolean callAuth() {
        // Stays false unless the server reports success and the result holds both countryCode and
        // service_domain; a missing key makes getString throw JSONException, which is caught,
        // logged and returns false.
        boolean res = false;
        HTTPAuhtorization httpAuhtorization = new HTTPAuhtorization(apiMode, urlManager.getAuthUrl());
        // The cast relies on send returning the JSON response subtype for this request; any other
        // subtype raises ClassCastException, which is not caught here.
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpAuhtorization);
        if (httpResponse != null) {

            JSONObject response = httpResponse.getResult();
            if (response != null) {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        response = response.getJSONObject("result");
                        String countryCode = response.getString("countryCode");
                        String redirectionToken = response.getString("service_domain");
                        // Empty values are not stored, yet the call still counts as successful, so
                        // a success reply with an empty country code returns true and leaves the
                        // hub's previous value in place.
                        if (!TextUtils.isEmpty(countryCode)) {
                            hub.setCountryCode(countryCode);
                        }
                        if (!TextUtils.isEmpty(redirectionToken)) {
                            urlManager.setRedirectionToken(redirectionToken);
                        }
                        res = true;
                    }
                } catch (JSONException e) {
                    logger.e("Cannot read JSON for Subdomain request", e);
                }
            }
        }
        return res;
    }

    /**
     * Fills in the id on the given Session as a side effect and returns true only when the server
     * reports success and result.sessionId is readable.
     */
    public boolean getSessionId(Session session) {
        boolean res = false;
        HTTPSession httpSession = new HTTPSession(apiMode, session, urlManager.getSessionIdUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpSession);
        if (httpResponse != null) {
            JSONObject response = httpResponse.getResult();
            if (response != null) {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        session.setSessionId(response.getJSONObject("result").getString("sessionId"));
                        res = true;
                    }
                } catch (JSONException e) {
                    logger.e("Cannot read JSON for SessionId request", e);
                }
            }
        }
        return res;
    }

    public boolean upload(List<FAAttribute> attributes, String source) {
        boolean success = false;
        HTTPAttribute httpAttribute = new HTTPAttribute(apiMode, attributes, urlManager.getUploadAttributeUrl(), source);
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpAttribute);
        if (httpResponse != null) {
            JSONObject response = httpResponse.getResult();
            if (response != null) {
                // Any exception while reading the flag, not only JSONException, leaves success
                // false; the log line holds the whole response body.
                try {
                    success = response.getBoolean("success");
                }
                catch (Exception e){
                    logger.e("Cannot read attributes upload responses : "+response.toString() );
                }
            }
        }
        return success;
    }


    /**
     * Hands back the raw JSON without looking at the success flag, so the caller must check it;
     * null means send returned no response.
     */
    public JSONObject registerDevice(String token) {
        JSONObject res = null;
        HTTPDevice.Register httpRegisterDevice = new HTTPDevice.Register(apiMode, token, urlManager.getDeviceRegistrationURL());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpRegisterDevice);
        if (httpResponse != null) {
            res = httpResponse.getResult();
        }
        return res;
    }

    public boolean sendLogsToServer(List<Session> sessions) {
        boolean z = true;
        // An empty list counts as nothing to do and returns true without sending any request.
        if (sessions.size() == 0) {
            logger.d("No session to send, skipping");
        } else {
            HTTPLogs httpLogs = new HTTPLogs(apiMode, sessions, urlManager.getSendLogsUrl());
            HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpLogs);
            if (httpResponse != null) {
                JSONObject response = httpResponse.getResult();
                if (response != null) {
                    try {
                        // The server's flag is returned directly; the z = false line below is
                        // reached only when there was no response, no JSON result or the flag
                        // could not be read.
                        return response.getBoolean("success");
                    } catch (JSONException e) {
                        logger.d("Cannot read JSON for SessionId request " + e);
                    }
                }
            }
            z = false;
        }
        return z;

    }


    /**
     * Send the notification token along with the opt-in state
     * @return true if success, false otherwise
     */
    public boolean sendNotificationToken(@NonNull String token, boolean isOptIn) {
        boolean res = false;
        HTTPPushNotification httpPushNotification = new HTTPPushNotification(apiMode, token, isOptIn, urlManager.getNotificationsUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON)httpRequester.send(httpPushNotification);
        if (httpResponse != null) {
            JSONObject resJsonObject = httpResponse.getResult();
            if (resJsonObject != null) {
                try {
                    // A reply without a boolean "success" key throws, is logged, and leaves res
                    // false.
                    res = resJsonObject.getBoolean("success");
                } catch (JSONException e) {
                    logger.e("Cannot read JSON result for Notification token", e);
                }
            }
        }
        return res;
    }

    @NonNull
    public List<Campaign> getCampaigns() {
        // Starts as an empty list so that a failed request or unreadable JSON returns an empty
        // list rather than null.
        List<Campaign> res = new ArrayList<>();
        HTTPCampaign httpCampaign = new HTTPCampaign(apiMode, urlManager.getCampaignsUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpCampaign);
        if (httpResponse != null) {
            JSONObject response = httpResponse.getResult();
            if (response != null) {
                try {
                    final boolean success = response.getBoolean("success");
                    if (success) {
                        final JSONObject result = response.getJSONObject("result");
                        res = Campaign.parseList(result, messageHandler);
                    }
                } catch (JSONException e) {
                    logger.e("Cannot read JSON for Campaigns request", e);
                }
            }
        }
        return res;
    }

    /**
     * Get the byte size of a list of sessions
     */
    public int getSessionsByteSize(List<Session> sessions) {
        // Measures the JSON form HTTPLogs builds for sending, encoded with the platform default
        // charset; for example the two characters {} count as 2 bytes, while non-ASCII characters
        // take more than one byte each.
        return HTTPLogs.sessionsToJSON(sessions).toString().getBytes().length;
    }

    /**
     * Get the byte size of one session
     */
    public int getSessionByteSize(Session session) {
        // Same measure as getSessionsByteSize, applied to a single session's JSON.
        return HTTPLogs.sessionToJSON(session).toString().getBytes().length;
    }

    /**
     * Retrieves all {@link InAppTemplateCampaign} specified in arguments.
     * The templates that fail to be loaded will be removed from the {@link Database}
     */
    public void getInAppTemplate(List<InAppTemplateCampaign> appCampaigns) {
        for (InAppTemplateCampaign inAppTemplateCampaign : appCampaigns) {
            HTTPCampaign.InAppTemplate httpInAppTemplate = new HTTPCampaign.InAppTemplate(apiMode, inAppTemplateCampaign);
            // Templates are downloaded one at a time in list order; each campaign's result does
            // not affect the others.
            HTTPResponse.File httpResponse = (HTTPResponse.File)httpRequester.send(httpInAppTemplate);
            if (httpResponse != null) {
                File res = httpResponse.getResult();
                // When the response exists but its file is null, nothing is deleted; only a
                // missing response removes the campaign in the else branch below.
                if (res != null) {
                    String campaignId = inAppTemplateCampaign.getIdentifier();
                    // The download is renamed to the campaign's fixed zip path before unpacking;
                    // if renameTo fails, no unzip is tried and the campaign stays in the database.
                    File zipFile = InAppTemplateManager.getZipFile(campaignId);
                    boolean moved = res.renameTo(zipFile);
                    if (moved) {
                        File destOutputFile = InAppTemplateManager.getOutFolder(campaignId);
                        UnzipUtility unzipUtility = new UnzipUtility(zipFile.getAbsolutePath(), destOutputFile.getAbsolutePath());
                        // A false result from unzip with a recorded path means an entry pointed
                        // outside the output folder. The offending path is logged with the campaign
                        // id. Any failed unzip removes the campaign from the database.
                        boolean unzipped = unzipUtility.unzip();
                        if (!unzipped && unzipUtility.getPathFileWithZipSlipVulnerability() != null) {
                            logger.e("NorleNor SDK found a zip slip security issue while unzipping InAppTemplate campaign with id " + campaignId);
                            Map<String, String> details = new HashMap<>();
                            details.put("campaignId", campaignId);
                            details.put("traversalFilePath", unzipUtility.getPathFileWithZipSlipVulnerability());
                            hub.getLogManager().logZipSlipVulnerability(details);
                        }
                        // Deletion covers every unzip failure, whether or not a path outside the
                        // folder was recorded.
                        if (!unzipped) {
                            inAppTemplateCampaign.delete(hub.getDatabase());
                        }
                    }
                }
            } else {
                logger.e("Couldn't load template for campaign " + inAppTemplateCampaign.getIdentifier());
                inAppTemplateCampaign.delete(hub.getDatabase());
            }
        }
    }

    /**
     * Retrieves policy from the server
     * If the new policy is a new major, store it and notify the data wallet when it was inserted
     * If the new policy is a higher minor, update it locally
     * If the new policy is the same (or lower), nothing is done
     */
    public void retrieveDataWalletPolicy(Database db) {
        // The local version is sent with the request and later compared with the server's as a
        // number.
        String version = db.getPolicyVersion();
        HTTPDataWallet.RetrievePolicy httpDataWallet = new HTTPDataWallet.RetrievePolicy(apiMode, version, urlManager.getDataWalletPolicyUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON)httpRequester.send(httpDataWallet);
        if (httpResponse != null) {
            JSONObject res = httpResponse.getResult();
            // optBoolean treats a missing or non-boolean "success" as false, so no policy is
            // touched in that case.
            if (res != null && res.optBoolean("success", false)) {
                JSONObject j = res.optJSONObject("result");
                Policy remotePolicy = Policy.fromJson(j);
                // Both version strings must parse as floats; a null or non-numeric value throws
                // out of this method uncaught. Being decimals, "1.10" parses as 1.1 and so ranks
                // below "1.9".
                Float remotePolicyVersion = Float.valueOf(remotePolicy.getVersion());
                Float localPolicyVersion = Float.valueOf(version);
                // Example: local "1.2", remote "1.5": 1.5 > 1.2 and both whole parts are 1, so the
                // minor branch updates in place. Remote "2.0" against local "1.5": whole part 2 >
                // 1, so the major branch runs. Equal or lower remote versions fall through with no
                // change.
                if (remotePolicyVersion > localPolicyVersion) {
                    if (remotePolicyVersion.intValue() > localPolicyVersion.intValue()) {
                        // Major versions go through the three-argument updatePolicy with false,
                        // and the data wallet is told only when that call reports an insert.
                        boolean inserted = db.updatePolicy(remotePolicy.getVersion(), remotePolicy.toString(), false);
                        if (inserted) {
                            dataWallet.callbackMajorPolicy();
                        }
                    } else {
                        db.updatePolicy(remotePolicy.getVersion(), remotePolicy.toString());
                    }
                }
            }
        }
    }

    /**
     * Send request to the current GDPR API
     * @return true if operation succeeded, false otherwise
     */
    public boolean GDPRData(GDPR content) {
        boolean res = false;
        // Both the collect and delete URLs are handed to the request object, which receives the
        // GDPR content along with them.
        HTTPGDPR httpGdpr = new HTTPGDPR(apiMode, content, urlManager.getGDPRDataCollectUrl(), urlManager.getGDPRDeleteDataUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON)httpRequester.send(httpGdpr);
        if (httpResponse != null) {
            JSONObject result = httpResponse.getResult();
            // A null JSON result or a missing flag gives false; no JSON exception can escape here
            // because optBoolean is used.
            res = result != null && result.optBoolean("success", false);
        }
        return res;
    }

    // region HeapDump

    /**
     * Asks the backend for the chunks that are already uploaded in the backend
     */
    @Nullable
    public String[] getHeapDumpChunksUploadingProgress(@NonNull Date heapDumpDate) throws Exception {
        // Returns null when the server reports failure or send_file is false; otherwise an array
        // of already uploaded chunk ids in server order, empty when none are uploaded yet.
        String[] res = null;
        HTTPHeapDump httpHeapDump = new HTTPHeapDump(apiMode, urlManager.getHeapDumpUrl(), heapDumpDate);
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON)httpRequester.send(httpHeapDump);
        // Unlike the other requests, a missing response throws so the heap dump caller can abort
        // rather than treat it as progress.
        if (httpResponse == null) {
            throw new Exception("HTTPRequester.send() for HeapDump request returned a null HTTPResponse");
        }

        JSONObject jsonObject = httpResponse.getResult();
        if (jsonObject == null) {
            throw new Exception("HTTPResponse.getResult() for HeapDump request returned a null JSONObject");
        }

        try {
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                boolean shouldSendFile = jsonObject.getBoolean("send_file");
                if (shouldSendFile) {
                    JSONArray uploadedChunksJSON = jsonObject.getJSONArray("uploaded_chunks");
                    res = new String[uploadedChunksJSON.length()];
                    for (int i = 0; i < uploadedChunksJSON.length(); i++) {
                        res[i] = uploadedChunksJSON.getString(i);
                    }
                }
            }
        }  catch (JSONException e) {
            throw new Exception("Error parsing JSON for HeapDump request", e);
        }
        return res;
    }

    /**
     * Asks the backend for authorization to send an Heap Dump file
     */
    @Nullable
    public boolean getHeapDumpUploadingAuthorization() throws Exception {
        boolean result = false;
        // A null date builds the authorization form of the heap dump request, as opposed to the
        // progress query above that passes the dump's date.
        HTTPHeapDump httpHeapDump = new HTTPHeapDump(apiMode, urlManager.getHeapDumpUrl(), null);
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON)httpRequester.send(httpHeapDump);
        if (httpResponse == null) {
            throw new Exception("HTTPRequester.send() for HeapDump request returned a null HTTPResponse");
        }

        JSONObject jsonObject = httpResponse.getResult();
        if (jsonObject == null) {
            throw new Exception("HTTPResponse.getResult() for HeapDump request returned a null JSONObject");
        }

        try {
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                // Authorization needs both success and send_file true; a reply with success false
                // returns false without reading send_file.
                result = jsonObject.getBoolean("send_file");
            }
        }  catch (JSONException e) {
            throw new Exception("Error parsing JSON for HeapDump request", e);
        }
        return result;
    }

    /**
     * Upload a heap dump chunk to the backend
     */
    @Nullable
    public boolean uploadHeapDumpChunk(Date heapDumpDate, File chunk, String checksum) throws Exception {
        boolean res;
        // The chunk file, its checksum and the dump date go into one request; the checksum is
        // passed as given, not computed here.
        HTTPHeapDumpChunk httpHeapDumpChunk = new HTTPHeapDumpChunk(apiMode, urlManager.getHeapDumpUrl(), heapDumpDate, checksum, chunk);
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON)httpRequester.send(httpHeapDumpChunk);
        if (httpResponse == null) {
            throw new Exception("HTTPRequester.send() for HeapDumpChunk request returned a null HTTPResponse (" + chunk.getAbsolutePath() + ")");
        }

        JSONObject jsonObject = httpResponse.getResult();
        if (jsonObject == null) {
            throw new Exception("HTTPResponse.getResult() for HeapDumpChunk request returned a null JSONObject (" + chunk.getAbsolutePath() + ")");
        }

        try {
            // The server's flag is the result; there is no retry here, so a false return leaves it
            // to the caller to resend this chunk.
            res = jsonObject.getBoolean("success");
        }  catch (JSONException e) {
            throw new Exception("Error parsing JSON for HeapDumpChunk request", e);
        }
        return res;
    }
    // endregion
}
