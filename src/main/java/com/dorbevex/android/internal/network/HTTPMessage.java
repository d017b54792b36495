package com.dorbevex.android.internal.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the backend: its URL, its method and its body. {@link HttpRequester} sends it.
 * Every request carries the API key, the API mode, the device id, the SDK version and the
 * platform as headers; a POST carries its body as JSON (or as raw bytes for a file), a GET its
 * parameters in the query string.
 */
public abstract class HTTPMessage {

    private static final Ln logger = new Ln(HTTPMessage.class);

    @Nullable
    private final NorleNor.ApiMode apiMode;
    @Nullable
    private final URL url;
    @NonNull
    private final HTTPMethod method;
    @Nullable
    private Body body;

    HTTPMessage(@Nullable NorleNor.ApiMode apiMode, @Nullable URL url, @NonNull HTTPMethod method) {
        this.apiMode = apiMode;
        this.url = url;
        this.method = method;
    }

    /**
     * The URL without its query string; null when the UrlManager could not build it.
     */
    @Nullable
    public URL getUrl() {
        return url;
    }

    @NonNull
    public HTTPMethod getMethod() {
        return method;
    }

    /**
     * The body is built once, on first use, so the payload logged is the payload sent.
     */
    @NonNull
    public synchronized Body getBody() {
        if (body == null) {
            body = createBody();
        }
        return body;
    }

    @NonNull
    Body createBody() {
        JSONObject json;
        try {
            json = toJson();
        } catch (JSONException e) {
            logger.e("Cannot build the payload of " + getClass().getSimpleName(), e);
            json = new JSONObject();
        }
        return new Body(json, null);
    }

    /**
     * The JSON payload of a POST. A GET has none.
     */
    @Nullable
    JSONObject toJson() throws JSONException {
        return null;
    }

    /**
     * Parameters added to the URL's query string. Null values are left out.
     */
    @NonNull
    Map<String, String> getQuery() {
        return new LinkedHashMap<>();
    }

    /**
     * Opens the connection, sets the headers and writes the body of a POST.
     *
     * @return the connection ready to be read, or null when there is no URL or it cannot be opened
     * or written, which the requester handles like a failed connection.
     */
    @Nullable
    public HttpURLConnection createRequest() {
        if (url == null) {
            logger.e("No URL for " + getClass().getSimpleName());
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) withQuery(url, getQuery()).openConnection();
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(Configuration.getRequestTimeout());
            connection.setReadTimeout(Configuration.getRequestTimeout());
            connection.setUseCaches(false);
            setHeader(connection, "Accept", "application/json");
            setHeader(connection, "X-NorleNor-Key", Configuration.getDorbeVexId());
            setHeader(connection, "X-NorleNor-ApiMode", apiMode == null ? null : apiMode.toString());
            setHeader(connection, "X-NorleNor-DeviceId", Configuration.getDeviceId());
            setHeader(connection, "X-NorleNor-SdkVersion", Configuration.getSdkVersion());
            setHeader(connection, "X-NorleNor-Platform", Configuration.getSdkPlatform());

            if (method == HTTPMethod.POST) {
                connection.setDoOutput(true);
                getBody().writeTo(connection);
            }
            return connection;
        } catch (Exception e) {
            logger.e("Cannot create the request for " + url, e);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }

    private static void setHeader(HttpURLConnection connection, String name, @Nullable String value) {
        if (value != null) {
            connection.setRequestProperty(name, value);
        }
    }

    private static URL withQuery(URL url, Map<String, String> query) throws IOException {
        StringBuilder sb = new StringBuilder(url.toString());
        char separator = url.getQuery() == null ? '?' : '&';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (entry.getValue() != null) {
                sb.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
        }
        return new URL(sb.toString());
    }

    /**
     * The payload of a request: a JSON object, or a file sent as raw bytes.
     */
    public static final class Body {
        @Nullable
        private final JSONObject json;
        @Nullable
        private final File file;

        Body(@Nullable JSONObject json, @Nullable File file) {
            this.json = json;
            this.file = file;
        }

        /**
         * The JSON payload, or null when the body is a file or the request has none.
         */
        @Nullable
        public JSONObject getJson() {
            return json;
        }

        void writeTo(HttpURLConnection connection) throws IOException {
            if (file != null) {
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setFixedLengthStreamingMode(file.length());
                InputStream input = new FileInputStream(file);
                try {
                    OutputStream output = connection.getOutputStream();
                    try {
                        byte[] buf = new byte[64 * 1024];
                        int numread;
                        while ((numread = input.read(buf)) > 0) {
                            output.write(buf, 0, numread);
                        }
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }
            } else {
                byte[] bytes = (json == null ? new JSONObject() : json).toString().getBytes("UTF-8");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(bytes);
                } finally {
                    output.close();
                }
            }
        }
    }
}
