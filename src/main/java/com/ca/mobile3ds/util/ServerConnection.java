/*
 * Each call opens its own connection, connects, runs the optional pinning check, then writes the
 * UTF-8 JSON body and reads the whole reply as text. The pinning settings are one static field
 * shared by every call, so setSslConfigObject must run before the requests it should cover.
 */
package com.ca.mobile3ds.util;

import com.ca.mobile3ds.beans.CustomError;
import com.ca.mobile3ds.services.pinning.Pinning;
import com.ca.mobile3ds.services.pinning.PinningFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts the SDK's JSON requests to the strong-authentication server. Once SSL pinning is
 * configured and required, every connection's server certificate is checked against the pinned
 * set before the request body is sent; a mismatch (or a plain http URL) gives the reply
 * {status FAILURE, error_code ERROR_PINNING_FAILURE} instead of a server answer.
 */
public class ServerConnection {

    /**
     * In milliseconds, used for both connecting and reading: 30 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private static SSLPinningConfigs sslConfigObject;

    public static void setSslConfigObject(SSLPinningConfigs sslPinningConfigs) {
        sslConfigObject = sslPinningConfigs;
    }

    /**
     * Returns the reply body, or null when the server can't be reached or sends no body.
     */
    public static String postRequest(String url, String jsonRequest) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            // Connecting first completes the TLS handshake, so the certificate can be checked
            // before any request data is written.
            connection.connect();

            // No config, or a config that does not require pinning, skips the check.
            if (sslConfigObject != null && sslConfigObject.isPinningRequired() && !isPinned(connection)) {
                Logger.e("ServerConnection", "ERROR_PINNING_FAILURE :: server certificate does not match the pinned set for " + url, new Throwable().getStackTrace()[0].getLineNumber());
                // Callers get this error text in place of a server body.
                return new CustomError("FAILURE", "ERROR_PINNING_FAILURE").toString();
            }

            OutputStream out = connection.getOutputStream();
            out.write(jsonRequest.getBytes(StandardCharsets.UTF_8));
            out.close();

            int code = connection.getResponseCode();
            // Replies with status 400 or above carry their body on the error stream;
            // getInputStream would throw there instead.
            InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream gives null when there is no body.
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Bytes are collected in 4096-byte chunks and decoded once at the end, so a UTF-8
            // character split across two reads still decodes correctly.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            Logger.e("ServerConnection", "Server not reachable: " + url + " : " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isPinned(HttpURLConnection connection) {
        // A plain http connection has no certificate to check, so it fails whenever pinning is
        // required.
        if (!(connection instanceof HttpsURLConnection)) {
            return false;
        }
        try {
            Pinning pinning = new PinningFactory().getPinningTypeObject(sslConfigObject.getPinningMethod());
            return pinning.pinningValidation((HttpsURLConnection) connection, sslConfigObject.getCertificateList());
        } catch (Exception e) {
            Logger.e("ServerConnection", "Pinning check failed: " + e.getMessage(), new Throwable().getStackTrace()[0].getLineNumber());
            return false;
        }
    }
}
