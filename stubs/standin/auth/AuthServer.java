// Stand-in for the strong-authentication server that AuthenticationHandler posts to (HTTP/HTTPS, on localhost).
package standin.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import standin.otp.OtpIssuer;

/**
 * Stands for the strong-authentication server that com.ca.mobile3ds.AuthenticationHandler posts
 * its JSON requests to (the paths are the constants at the top of AuthenticationHandler). It runs
 * on localhost, over http or, for SSL pinning, over https with a key pair it holds
 * ({@link TlsIdentity}).
 *
 * State comes only from its caller and from the app's requests: activations (reference id,
 * activation code) and transactions (message, signing data, auto-enrol id) are registered by the
 * caller; activating issues the master, device and user credentials as provisioning data for the
 * OTP library (time-based cards of the OTP issue's {@link OtpIssuer}, bound to the activation
 * code); every OTP it receives is verified by computing it with the key it issued; wrong OTPs are
 * counted as strikes, and the third one refuses the transaction.
 */
public class AuthServer {

    /** Strikes after which a transaction (or the master's PIN check) is refused. */
    public static final int MAX_STRIKES = 3;

    private static final String ORG = "standin-bank";

    private final HttpServer server;
    private final TlsIdentity tls;
    private final OtpIssuer issuer = new OtpIssuer();

    private final Map<String, Activation> activations = new HashMap<>();
    private final Map<String, Acct> accounts = new HashMap<>();
    private final Map<String, Txn> txns = new HashMap<>();
    private final Map<String, Txn> txnsByAutoEnrollId = new HashMap<>();
    private Acct master;
    private int masterStrikes;
    private int counter;

    private static class Activation {
        String refId, code, accountId, accountType;
        boolean deviceCredential;
    }

    private static class Acct {
        String accountId, accountType;
        String userKey, deviceKey, userData, deviceData;
        boolean active;
    }

    private static class Txn {
        String id, accountId, accountType, credentialType, message, signingData, autoEnrollId;
        String state = "pending";
        int strikes;
        String verifiedOtp;
    }

    private AuthServer(HttpServer server, TlsIdentity tls) {
        this.server = server;
        this.tls = tls;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Plain http on localhost; port 0 takes any free port. */
    public static AuthServer start(int port) throws IOException {
        return new AuthServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), null);
    }

    /** https on localhost with a fresh key pair and a self-signed certificate for "localhost". */
    public static AuthServer startTls(int port) throws Exception {
        TlsIdentity tls = TlsIdentity.create("localhost");
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls.sslContext()));
        return new AuthServer(https, tls);
    }

    /** Base URL the app passes as its server URL. */
    public String url() {
        return (tls != null ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
    }

    /** The certificate it serves over https (null over http). */
    public X509Certificate certificate() {
        return tls != null ? tls.certificate() : null;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- what its caller registers -------------------------------------------------------

    /**
     * An activation the bank prepared for the user: the app activates it with refId and code.
     * With deviceCredential the account also gets a device credential (consent approvals).
     */
    public synchronized void registerActivation(String refId, String code, String accountId, String accountType, boolean deviceCredential) {
        Activation a = new Activation();
        a.refId = refId;
        a.code = code;
        a.accountId = accountId;
        a.accountType = accountType;
        a.deviceCredential = deviceCredential;
        activations.put(refId, a);
    }

    /**
     * A pending transaction for an account. credentialType "1" asks for the user credential (PIN
     * or fingerprint), "0" for the device credential (consent). signingData may be null. An
     * autoEnrollId marks a transaction whose account is not on the device yet; it is enrolled
     * during the approval. Returns the transaction id.
     */
    public synchronized String registerTransaction(String accountId, String accountType, String credentialType, String message, String signingData, String autoEnrollId) {
        Txn t = new Txn();
        t.id = "txn-" + (++counter);
        t.accountId = accountId;
        t.accountType = accountType;
        t.credentialType = credentialType;
        t.message = message;
        t.signingData = signingData;
        t.autoEnrollId = autoEnrollId;
        txns.put(t.id, t);
        if (autoEnrollId != null) {
            txnsByAutoEnrollId.put(autoEnrollId, t);
        }
        return t.id;
    }

    /** "pending", "approved", "refused" or "cancelled"; null for an unknown id. */
    public synchronized String transactionState(String txnId) {
        Txn t = txns.get(txnId);
        return t == null ? null : t.state;
    }

    public synchronized int strikes(String txnId) {
        return txns.get(txnId).strikes;
    }

    /** True while the account (or the master, by its id) is activated and not deleted. */
    public synchronized boolean isActive(String accountId) {
        if (master != null && master.accountId.equals(accountId)) {
            return master.active;
        }
        Acct a = accounts.get(accountId);
        return a != null && a.active;
    }

    /**
     * Checks an OTP the app generated offline with the account's user credential, as the bank's
     * web login would: identify mode, or sign mode over the SHA-256 hex of signingData.
     */
    public synchronized boolean checkOfflineOtp(String accountId, String otp, String signingData) {
        Acct a = accounts.get(accountId);
        if (a == null || !a.active || a.userKey == null) {
            return false;
        }
        return issuer.verify(a.userKey, otp, signingData == null ? null : sha256Hex(signingData));
    }

    // ---- request handling ----------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(readBody(exchange.getRequestBody()));
            synchronized (this) {
                reply = dispatch(exchange.getRequestURI().getPath(), request);
            }
        } catch (JSONException e) {
            reply = failure("invalid_request");
        } catch (RuntimeException e) {
            reply = failure("internal_error");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject dispatch(String path, JSONObject req) throws JSONException {
        switch (path) {
            case "/activate-account":
                return activateAccount(req);
            case "/acknowledge-activation":
                return acknowledgeActivation(req);
            case "/activate-linked-accounts":
                return activateLinkedAccounts(req);
            case "/acknowledge-linked-activation":
                return acknowledgeLinkedActivation(req);
            case "/get-txn":
                return getTransaction(req);
            case "/authenticate-txn":
                return authenticateTransaction(req);
            case "/cancel-txn":
                return cancelTransaction(req);
            case "/verify-account":
                return verifyAccount(req);
            case "/auto-enroll-account":
                return autoEnrollAccount(req);
            case "/delete-account":
                return deleteAccount(req);
            case "/unenroll-accounts":
                return unenrollAccounts(req);
            default:
                return failure("invalid_request");
        }
    }

    private JSONObject activateAccount(JSONObject req) throws JSONException {
        Activation a = activations.get(req.optString("transaction_ref_id"));
        if (a == null) {
            return failure("invalid_activation_ref_id");
        }
        if (!a.code.equals(req.optString("activation_code"))) {
            return failure("invalid_activation_code");
        }
        JSONObject reply = success();
        putAccount(reply, issueAccount(a.accountId, a.accountType, a.deviceCredential, a.code));
        if (req.optBoolean("master_account_required", false)) {
            reply.put("master_account", issueMaster(a.code));
        }
        activations.remove(a.refId);
        return reply;
    }

    private JSONObject acknowledgeActivation(JSONObject req) throws JSONException {
        String accountId = req.optString("account_id");
        Acct a = accounts.get(accountId);
        if (a == null) {
            return failure("ERROR_ACCOUNT_NOT_FOUND");
        }
        if (!"SUCCESS".equals(req.optString("status"))) {
            accounts.remove(accountId);
            if (master != null && !master.active) {
                master = null;
            }
            JSONObject reply = new JSONObject().put("status", "FAILURE").put("account_id", accountId);
            return reply.put("error", new JSONObject().put("error_code", "activation_failed"));
        }
        a.active = true;
        if (master != null) {
            master.active = true;
        }
        return success().put("account_id", accountId);
    }

    private JSONObject activateLinkedAccounts(JSONObject req) throws JSONException {
        JSONArray params = req.getJSONArray("activation_params");
        JSONArray ok = new JSONArray();
        JSONArray errors = new JSONArray();
        String masterCode = null, masterRef = null;
        for (int i = 0; i < params.length(); i++) {
            JSONObject p = params.getJSONObject(i);
            String ref = p.optString("transaction_ref_id");
            Activation a = activations.get(ref);
            String error = (a == null) ? "invalid_activation_ref_id" : !a.code.equals(p.optString("activation_code")) ? "invalid_activation_code" : null;
            if (error != null) {
                errors.put(new JSONObject().put("transaction_ref_id", ref).put("error_code", error));
                continue;
            }
            JSONObject acct = new JSONObject().put("transaction_ref_id", ref);
            putAccount(acct, issueAccount(a.accountId, a.accountType, a.deviceCredential, a.code));
            ok.put(acct);
            activations.remove(ref);
            if (masterCode == null) {
                masterCode = a.code;
                masterRef = ref;
            }
        }
        JSONObject reply = success().put("sa_transaction_id", "link-" + (++counter));
        if (masterCode != null && req.optBoolean("master_account_required", false)) {
            reply.put("master_account", issueMaster(masterCode).put("transaction_ref_id", masterRef));
        }
        if (ok.length() > 0) {
            reply.put("success", ok);
        }
        if (errors.length() > 0) {
            reply.put("error", errors);
        }
        return reply;
    }

    private JSONObject acknowledgeLinkedActivation(JSONObject req) throws JSONException {
        JSONArray ok = new JSONArray();
        JSONArray failed = new JSONArray();
        JSONArray done = req.optJSONArray("success");
        for (int i = 0; done != null && i < done.length(); i++) {
            String id = done.getJSONObject(i).optString("account_id");
            Acct a = accounts.get(id);
            if (a == null) {
                failed.put(new JSONObject().put("account_id", id).put("error_code", "ERROR_ACCOUNT_NOT_FOUND"));
            } else {
                a.active = true;
                ok.put(new JSONObject().put("account_id", id));
            }
        }
        JSONArray notDone = req.optJSONArray("failure");
        for (int i = 0; notDone != null && i < notDone.length(); i++) {
            String id = notDone.getJSONObject(i).optString("account_id");
            accounts.remove(id);
            failed.put(new JSONObject().put("account_id", id).put("error_code", "activation_failed"));
        }
        if (master != null && ok.length() > 0) {
            master.active = true;
        }
        JSONObject reply = success();
        if (ok.length() > 0) {
            reply.put("success", ok);
        }
        if (failed.length() > 0) {
            reply.put("failure", failed);
        }
        return reply;
    }

    private JSONObject getTransaction(JSONObject req) throws JSONException {
        Txn found = null;
        if (req.has("sa_transaction_id")) {
            Txn t = txns.get(req.getString("sa_transaction_id"));
            found = (t != null && "pending".equals(t.state)) ? t : null;
        } else {
            JSONArray ids = req.optJSONArray("account_ids");
            for (Txn t : txns.values()) {
                for (int i = 0; ids != null && i < ids.length() && found == null; i++) {
                    if ("pending".equals(t.state) && t.accountId.equals(ids.getString(i)) && isActive(t.accountId)) {
                        found = t;
                    }
                }
            }
        }
        if (found == null) {
            return failure("no_pending_transactions");
        }
        JSONObject reply = success().put("sa_transaction_id", found.id).put("account_id", found.accountId)
                .put("account_type", found.accountType).put("credential_type", found.credentialType)
                .put("transaction_message", found.message);
        if (found.signingData != null) {
            reply.put("additional_input", new JSONArray().put(new JSONObject().put("key", "signing_data").put("value", found.signingData)));
        }
        if (found.autoEnrollId != null) {
            reply.put("auto_enroll_id", found.autoEnrollId);
        }
        return reply;
    }

    private JSONObject authenticateTransaction(JSONObject req) throws JSONException {
        Txn t = txns.get(req.optString("sa_transaction_id"));
        if (t == null || !"pending".equals(t.state) || !t.accountId.equals(req.optString("account_id"))) {
            return failure("no_pending_transactions").put("sa_transaction_id", req.optString("sa_transaction_id"));
        }
        Acct a = accounts.get(t.accountId);
        String key = (a == null || !a.active) ? null : "0".equals(t.credentialType) ? a.deviceKey : a.userKey;
        if (key != null && issuer.verify(key, req.optString("password"), t.signingData)) {
            t.state = "approved";
            return success().put("sa_transaction_id", t.id);
        }
        return strike(t);
    }

    private JSONObject strike(Txn t) throws JSONException {
        t.strikes++;
        if (t.strikes >= MAX_STRIKES) {
            t.state = "refused";
            return failure("attempts_exhausted").put("sa_transaction_id", t.id).put("attempt_again", false);
        }
        return failure("invalid_credentials").put("sa_transaction_id", t.id).put("attempt_again", true);
    }

    private JSONObject cancelTransaction(JSONObject req) throws JSONException {
        Txn t = txns.get(req.optString("sa_transaction_id"));
        if (t == null || !"pending".equals(t.state)) {
            return failure("no_pending_transactions").put("sa_transaction_id", req.optString("sa_transaction_id"));
        }
        t.state = "cancelled";
        return success().put("sa_transaction_id", t.id);
    }

    /**
     * The master's PIN check: an identify-mode OTP, or a sign-mode OTP over the SHA-256 hex of
     * the signing data of a pending transaction. With an auto_enroll_id the verified OTP becomes
     * the activation code of that auto-enrolment.
     */
    private JSONObject verifyAccount(JSONObject req) throws JSONException {
        if (master == null || !master.active || !master.accountId.equals(req.optString("account_id"))) {
            return failure("inactive_account");
        }
        if (masterStrikes >= MAX_STRIKES) {
            return failure("attempts_exhausted").put("attempt_again", false);
        }
        String otp = req.optString("password");
        boolean ok = issuer.verify(master.userKey, otp, null);
        for (Txn t : txns.values()) {
            if (!ok && "pending".equals(t.state) && t.signingData != null) {
                ok = issuer.verify(master.userKey, otp, sha256Hex(t.signingData));
            }
        }
        Txn auto = req.has("auto_enroll_id") ? txnsByAutoEnrollId.get(req.getString("auto_enroll_id")) : null;
        if (!ok) {
            masterStrikes++;
            if (auto != null) {
                auto.strikes++;
            }
            boolean again = masterStrikes < MAX_STRIKES;
            return failure(again ? "invalid_credentials" : "attempts_exhausted").put("attempt_again", again);
        }
        masterStrikes = 0;
        if (auto != null) {
            auto.verifiedOtp = otp;
        }
        return success();
    }

    private JSONObject autoEnrollAccount(JSONObject req) throws JSONException {
        Txn t = txnsByAutoEnrollId.get(req.optString("auto_enroll_id"));
        if (t == null || !"pending".equals(t.state)) {
            return failure("error_invalid_auto_enroll_id");
        }
        String code = req.optString("activation_code");
        if (t.verifiedOtp == null || !t.verifiedOtp.equals(code)) {
            return failure("invalid_activation_code");
        }
        JSONObject reply = success().put("sa_transaction_id", t.id);
        putAccount(reply, issueAccount(t.accountId, t.accountType, false, code));
        return reply;
    }

    private JSONObject deleteAccount(JSONObject req) throws JSONException {
        Acct a = accounts.get(req.optString("account_id"));
        if (a == null || !a.active) {
            return failure("inactive_account");
        }
        accounts.remove(a.accountId);
        return success();
    }

    private JSONObject unenrollAccounts(JSONObject req) throws JSONException {
        JSONArray users = req.optJSONArray("user_accounts");
        for (int i = 0; users != null && i < users.length(); i++) {
            accounts.remove(users.getJSONObject(i).optString("account_id"));
        }
        JSONObject m = req.optJSONObject("master_account");
        if (m != null && master != null && master.accountId.equals(m.optString("account_id"))) {
            master = null;
        }
        return success();
    }

    // ---- issuing ---------------------------------------------------------------------------

    private Acct issueAccount(String accountId, String accountType, boolean withDevice, String activationCode) {
        Acct a = new Acct();
        a.accountId = accountId;
        a.accountType = accountType;
        a.userKey = accountId + "-user";
        a.userData = issue(a.userKey, activationCode);
        if (withDevice) {
            a.deviceKey = accountId + "-device";
            a.deviceData = issue(a.deviceKey, activationCode);
        }
        accounts.put(accountId, a);
        return a;
    }

    private JSONObject issueMaster(String activationCode) throws JSONException {
        master = new Acct();
        master.accountId = "master-" + (++counter);
        master.accountType = "MASTER";
        master.userKey = master.accountId;
        master.userData = issue(master.userKey, activationCode);
        masterStrikes = 0;
        return new JSONObject().put("account_id", master.accountId).put("org_name", ORG)
                .put("user_profile_name", "master-profile").put("user_credential", master.userData);
    }

    /** A time-based card for the key id, PIN of at least 4 digits, bound to the activation code. */
    private String issue(String keyId, String activationCode) {
        issuer.register(keyId, activationCode, "totp", 4);
        return issuer.issue(keyId, activationCode);
    }

    private static void putAccount(JSONObject json, Acct a) throws JSONException {
        json.put("account_id", a.accountId).put("account_type", a.accountType).put("org_name", ORG)
                .put("user_profile_name", "user-profile").put("user_credential", a.userData);
        if (a.deviceKey != null) {
            json.put("device_profile_name", "device-profile").put("device_credential", a.deviceData);
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("status", "SUCCESS");
    }

    private static JSONObject failure(String errorCode) {
        try {
            return new JSONObject().put("status", "FAILURE").put("error_code", errorCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256Hex(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
