// Stand-in for an issuer's OTP provisioning service (HTTP, on localhost).
package standin.otp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands for an issuer's OTP provisioning service: form POSTs with reqtype provisioning,
 * uploadkey or softsync (as the library's CommunicationProvider sends them), XML replies, on
 * 127.0.0.1 at the port given (0: any free one). The issuing and checking is OtpIssuer's.
 */
public final class OtpProvisioningServer {

    private final HttpServer server;
    private final OtpIssuer issuer;

    public OtpProvisioningServer(int port, OtpIssuer issuer) throws java.io.IOException {
        this.issuer = issuer;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The provisioning URL to hand the library. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/otp/cprov";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String reply;
        try {
            Map<String, String> p = form(ex.getRequestBody());
            String type = p.get("reqtype");
            if ("provisioning".equals(type)) {
                reply = issuer.issue(p.get("uid"), p.get("code"));
            } else if ("uploadkey".equals(type)) {
                reply = issuer.uploadKeys(p.get("uids"), p.get("keys"), p.get("otp"))
                        ? "<response><status>success</status></response>"
                        : OtpIssuer.failure("Key upload refused", "42");
            } else if ("softsync".equals(type)) {
                String v = issuer.syncValue(p.get("uids"));
                reply = v == null ? OtpIssuer.failure("Unknown card", "34")
                        : "<response><status>success</status><syncvalue>" + v + "</syncvalue></response>";
            } else {
                reply = OtpIssuer.failure("Unknown request type", "1");
            }
        } catch (Exception e) {
            reply = OtpIssuer.failure("Bad request", "1");
        }
        byte[] body = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> form(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            bos.write(buf, 0, n);
        }
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : bos.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }
}
