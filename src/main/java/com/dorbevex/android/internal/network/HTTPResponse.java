package com.dorbevex.android.internal.network;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Result of one HTTP attempt. The bare form carries the status code -1, which marks a connection
 * failure; the nested forms carry the server's status code and the body read from the reply.
 */
public class HTTPResponse {

    private final int statusCode;

    public HTTPResponse() {
        this(-1);
    }

    HTTPResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The body of the reply, or null when there is none.
     */
    @Nullable
    public Object getResponse() {
        return null;
    }

    /**
     * A reply whose body is a JSON object.
     */
    public static class JSON extends HTTPResponse {
        @Nullable
        private final JSONObject result;

        public JSON(int statusCode, @Nullable JSONObject result) {
            super(statusCode);
            this.result = result;
        }

        @Nullable
        public JSONObject getResult() {
            return result;
        }

        @Nullable
        @Override
        public Object getResponse() {
            return result;
        }
    }

    /**
     * A reply whose body was written to a file.
     */
    public static class File extends HTTPResponse {
        @Nullable
        private final java.io.File result;

        public File(int statusCode, @Nullable java.io.File result) {
            super(statusCode);
            this.result = result;
        }

        @Nullable
        public java.io.File getResult() {
            return result;
        }

        @Nullable
        @Override
        public Object getResponse() {
            return result;
        }
    }
}
