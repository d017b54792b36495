/*
 * Stands for the backend of the push, in-app and analytics SDK (com.dorbevex / com.norlenor): the
 * deployment, session, log, attribute, push token, data wallet, GDPR, campaign, template, heap dump
 * and test-device endpoints the SDK calls. The real servers can't be had; this one runs on
 * localhost, on the port given at start (0 = any free port). The SDK reaches it through its
 * environment settings: protocol "http", no environment, domain "localhost:" + getPort(), no
 * environment subdomain.
 *
 * It hands out session ids, keeps what it receives (see the accessors) and answers from its own
 * state with the fields the SDK reads. The campaigns, template archives, data wallet policy,
 * heap dump wish and test-device tokens it serves are the ones its caller gives it.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Backend {

    /** One request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        /** Header names in lower case. */
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** The body as a JSON object, or null when it is not one. */
        public JSONObject json() {
            try {
                return new JSONObject(new String(body, "UTF-8"));
            } catch (Exception e) {
                return null;
            }
        }
    }

    private final HttpServer server;
    private final List<Request> received = new ArrayList<>();
    private final Map<String, Integer> statusOverrides = new HashMap<>();
    private int nextSession = 1;
    /** Session ids handed out, with the session fields sent when asking for them. */
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    /** Logs received, in order, each with the "session_id" it came in. */
    private final List<JSONObject> logs = new ArrayList<>();
    /** Attributes per customer id: key to value (an array for set attributes). */
    private final Map<String, JSONObject> attributes = new LinkedHashMap<>();
    /** Last push registration per device id: {"token", "opt_in", ...}. */
    private final Map<String, JSONObject> pushTokens = new LinkedHashMap<>();
    /** Campaigns served, by identifier. */
    private final Map<String, JSONObject> campaigns = new LinkedHashMap<>();
    private final Map<String, byte[]> templates = new HashMap<>();
    private JSONObject policy;
    private final String countryCode = "FR";
    /** The service domain (redirection token) the deployment answer hands out: none. */
    private final String serviceDomain = "";
    private boolean heapDumpWanted;
    /** Heap dump chunks received: dump date to chunk name to bytes. */
    private final Map<String, Map<String, byte[]>> chunks = new LinkedHashMap<>();
    /** Test-device tokens accepted, with the name each registers under. */
    private final Map<String, String> deviceTokens = new HashMap<>();
    /** Test devices registered: device id to name. */
    private final Map<String, String> testDevices = new LinkedHashMap<>();

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the backend on the port given, 0 for any free port. */
    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The domain the SDK is given: "localhost:" + port. */
    public String getDomain() {
        return "localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // region state given by the caller

    /** The campaigns served from now on, in the SDK's campaign format (each with its "identifier"). */
    public synchronized void setCampaigns(List<JSONObject> list) {
        campaigns.clear();
        for (JSONObject campaign : list) {
            campaigns.put(campaign.optString("identifier"), campaign);
        }
    }

    /**
     * Serves a template archive and returns the URL to put in a template campaign's contents.url.
     */
    public synchronized String addTemplate(String name, byte[] zip) {
        templates.put(name, zip);
        return "http://" + getDomain() + "/templates/" + name + ".zip";
    }

    /** The data wallet policy served, as its JSON ("version" and the rest). */
    public synchronized void setPolicy(JSONObject policy) {
        this.policy = policy;
    }

    /** Whether the backend asks for heap dumps. */
    public synchronized void setHeapDumpWanted(boolean wanted) {
        heapDumpWanted = wanted;
    }

    /** A test-device registration token the backend accepts, and the name it registers under. */
    public synchronized void addDeviceToken(String token, String name) {
        deviceTokens.put(token, name);
    }

    /** Answers this HTTP status, with no body, for the path until set back to 0. */
    public synchronized void setStatus(String path, int status) {
        if (status == 0) {
            statusOverrides.remove(path);
        } else {
            statusOverrides.put(path, status);
        }
    }

    // endregion

    // region what it received

    /** Every request received on the path, in order. */
    public synchronized List<Request> requests(String path) {
        List<Request> res = new ArrayList<>();
        for (Request request : received) {
            if (request.path.equals(path)) {
                res.add(request);
            }
        }
        return res;
    }

    /** Waits until at least count requests arrived on the path, or the timeout passed; returns them. */
    public synchronized List<Request> await(String path, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (requests(path).size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return requests(path);
    }

    /** The session ids handed out, in order. */
    public synchronized List<String> sessionIds() {
        return new ArrayList<>(sessions.keySet());
    }

    /** Every log received, in order, each with the "session_id" of the session it came in. */
    public synchronized List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    /** The logs received with this name. */
    public synchronized List<JSONObject> logs(String name) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject log : logs) {
            if (name.equals(log.optString("name"))) {
                res.add(log);
            }
        }
        return res;
    }

    /** The attributes held for a customer id (user id or device id): key to value. */
    public synchronized JSONObject attributes(String customerId) {
        JSONObject res = attributes.get(customerId);
        return res == null ? new JSONObject() : res;
    }

    /** The last push registration of a device: {"token", "opt_in", "user_id"}, or null. */
    public synchronized JSONObject pushRegistration(String deviceId) {
        return pushTokens.get(deviceId);
    }

    /** The chunks received for the heap dump of this date (ms): chunk name to bytes. */
    public synchronized Map<String, byte[]> chunks(long heapDumpDate) {
        Map<String, byte[]> res = chunks.get(String.valueOf(heapDumpDate));
        return res == null ? Collections.<String, byte[]>emptyMap() : new LinkedHashMap<>(res);
    }

    /** Test devices registered: device id to name. */
    public synchronized Map<String, String> testDevices() {
        return new LinkedHashMap<>(testDevices);
    }

    // endregion

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
            Request request = new Request(exchange.getRequestMethod(), path,
                    parseQuery(exchange.getRequestURI().getRawQuery()), headers, body);

            int status = 200;
            byte[] reply;
            synchronized (this) {
                received.add(request);
                notifyAll();
                Integer override = statusOverrides.get(path);
                if (override != null) {
                    status = override;
                    reply = new byte[0];
                } else if (path.startsWith("/templates/")) {
                    reply = templates.get(path.substring("/templates/".length()).replaceAll("\\.zip$", ""));
                    if (reply == null) {
                        status = 404;
                        reply = new byte[0];
                    }
                } else {
                    JSONObject answer = answer(request);
                    if (answer == null) {
                        status = 404;
                        reply = new byte[0];
                    } else {
                        reply = answer.toString().getBytes("UTF-8");
                    }
                }
            }
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/templates/") ? "application/zip" : "application/json");
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The answer to an API request, from the state; null for an unknown path. */
    private JSONObject answer(Request request) throws Exception {
        JSONObject in = request.json();
        if (in == null) {
            in = new JSONObject();
        }
        String deviceId = request.headers.get("x-norlenor-deviceid");
        JSONObject out = new JSONObject();
        switch (request.path) {
            case "/api/deployment":
                out.put("success", true);
                out.put("result", new JSONObject().put("countryCode", countryCode).put("service_domain", serviceDomain));
                return out;
            case "/api/sessionId": {
                String id = "session-" + (nextSession++);
                sessions.put(id, in);
                out.put("success", true);
                out.put("result", new JSONObject().put("sessionId", id));
                return out;
            }
            case "/api/logs": {
                // Logs are kept only when every session of the batch has an id handed out here.
                JSONArray list = in.optJSONArray("sessions");
                boolean known = list != null;
                for (int i = 0; list != null && i < list.length(); i++) {
                    known &= sessions.containsKey(list.getJSONObject(i).optString("session_id"));
                }
                if (known) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject session = list.getJSONObject(i);
                        JSONArray sessionLogs = session.optJSONArray("logs");
                        for (int j = 0; sessionLogs != null && j < sessionLogs.length(); j++) {
                            logs.add(sessionLogs.getJSONObject(j).put("session_id", session.getString("session_id")));
                        }
                    }
                }
                return out.put("success", known);
            }
            case "/api/attribute_values": {
                JSONArray list = in.optJSONArray("attributes");
                for (int i = 0; list != null && i < list.length(); i++) {
                    applyAttribute(list.getJSONObject(i));
                }
                return out.put("success", list != null);
            }
            case "/api/notification": {
                boolean ok = in.has("token") && deviceId != null;
                if (ok) {
                    pushTokens.put(deviceId, in);
                }
                return out.put("success", ok);
            }
            case "/api/data_wallet/policy":
                out.put("success", policy != null);
                if (policy != null) {
                    out.put("result", policy);
                }
                return out;
            case "/api/gdpr/collect":
            case "/api/gdpr/erasure":
                return out.put("success", in.optString("token").length() > 0);
            case "/api/campaigns": {
                JSONObject result = new JSONObject();
                for (Map.Entry<String, JSONObject> c : campaigns.entrySet()) {
                    result.put(c.getKey(), c.getValue());
                }
                return out.put("success", true).put("result", result);
            }
            case "/api/heapdump":
                return heapDump(request);
            case "/api/user_test_devices/register_device_id": {
                String name = deviceTokens.get(in.optString("token"));
                if (name == null) {
                    return out.put("success", false).put("errorId", 3).put("error_message", "Unknown registration token");
                }
                testDevices.put(in.optString("device_id"), name);
                return out.put("success", true).put("result", new JSONObject().put("device", new JSONObject().put("name", name)));
            }
            default:
                return null;
        }
    }

    private void applyAttribute(JSONObject attribute) throws JSONException {
        String customerId = attribute.optString("customer_id");
        JSONObject values = attributes.get(customerId);
        if (values == null) {
            values = new JSONObject();
            attributes.put(customerId, values);
        }
        String key = attribute.getString("key");
        String action = attribute.optString("action");
        if ("ADD".equals(action) || "REMOVE".equals(action)) {
            JSONArray set = values.optJSONArray(key);
            if (set == null) {
                set = new JSONArray();
            }
            JSONArray updated = new JSONArray();
            Object value = attribute.opt("value");
            for (int i = 0; i < set.length(); i++) {
                if (!set.get(i).equals(value)) {
                    updated.put(set.get(i));
                }
            }
            if ("ADD".equals(action)) {
                updated.put(value);
            }
            values.put(key, updated);
        } else if ("DEL".equals(action)) {
            values.remove(key);
        } else {
            values.put(key, attribute.opt("value"));
        }
    }

    private JSONObject heapDump(Request request) throws Exception {
        JSONObject out = new JSONObject();
        String date = request.query.get("date");
        if ("POST".equals(request.method)) {
            // A chunk is kept only when its bytes match the MD5 sent with it.
            String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(request.body)).toString(16);
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
            boolean ok = date != null && request.query.get("chunk") != null && md5.equals(request.query.get("checksum"));
            if (ok) {
                Map<String, byte[]> dump = chunks.get(date);
                if (dump == null) {
                    dump = new LinkedHashMap<>();
                    chunks.put(date, dump);
                }
                dump.put(request.query.get("chunk"), request.body);
            }
            return out.put("success", ok);
        }
        out.put("success", true).put("send_file", heapDumpWanted);
        if (date != null) {
            JSONArray uploaded = new JSONArray();
            Map<String, byte[]> dump = chunks.get(date);
            if (dump != null) {
                for (String name : dump.keySet()) {
                    uploaded.put(name);
                }
            }
            out.put("uploaded_chunks", uploaded);
        }
        return out;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> res = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    res.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return res;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
