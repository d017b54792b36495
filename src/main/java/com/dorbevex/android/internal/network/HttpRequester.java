/*
 * Sends HTTP requests with retries and turns each reply into a JSON or file result. send calls
 * request in a loop, sleeping between failed attempts, and stops at the first status outside 4xx
 * and 5xx. request opens the connection and picks how to read the body. It reads JSON through
 * getJSONResult, and InAppTemplate messages are streamed to disk through getFileResult. The
 * download directory is resolved lazily on the first file download and cached in an instance
 * field, so each instance holds its own copy of that state.
 */
package com.dorbevex.android.internal.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class that manages the execution of a request for sending data.
 *
 */

public class HttpRequester {
    private static final Ln logger = new Ln(HttpRequester.class);
    /**
     * Read once when the class loads. If it is zero or negative the loop in send never runs and
     * send returns null.
     */
    private static final int MAX_RETRY_REQUEST = Configuration.getRequestRetryCount();

    private final Context context;
    /**
     * Null until the first file download, then reused by every later download on this instance. If
     * mkdirs failed, that failure is not retried, and the isDirectory check turns every download
     * into null.
     */
    private File downloadsDirectory = null;

    /**
     * Constructor with current context.
     * @param context of application.
     */
    public HttpRequester(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Checking response and retrying post data to server.
     * @param httpMessage http message includes request to be launched.
     * @return HTTPResponse corresponding to response.
     */
    @VisibleForTesting
    @Nullable
    public HTTPResponse send(HTTPMessage httpMessage) {
        // Stays null unless an accepted status comes with a non-null body. For example, a 304
        // passes the status check, but request gave it a null body, so send returns null.
        HTTPResponse res = null;

        for (int i = 0; i < MAX_RETRY_REQUEST; i++) {
            HTTPResponse httpResponse;
            URL url = httpMessage.getUrl();

            logger.d("[" + url + "] Launch request " + i);

            if (httpMessage.getMethod().equals(HTTPMethod.POST)) {
                JSONObject payloadJSON = httpMessage.getBody().getJson();

                if (payloadJSON != null) {
                    String payloadString;
                    try {
                        // Indents by two spaces for the log only. If formatting fails, the compact
                        // form is logged instead.
                        payloadString = payloadJSON.toString(2);
                    } catch (JSONException e) {
                        payloadString = payloadJSON.toString();
                    }

                    logger.d("[" + url + "] Payload to send :\n" + payloadString);
                }
            }
            httpResponse = request(httpMessage);

            // A connection, read or parse failure inside request ends up as a default
            // HTTPResponse, so it is judged here by its status code alone.
            int serverResponseCode = httpResponse.getStatusCode();
            logger.d("[" + url + "] HTTP code status : " + serverResponseCode);

            // Any status code outside of the 4xx and 5xx ranges is accepted, -1 marks a connection failure.
            if (serverResponseCode != -1 &&
                    (serverResponseCode < 400 || serverResponseCode >= 600)) {
                Object responseObject = httpResponse.getResponse();

                if (responseObject != null) {
                    String responseString;
                    try {
                        if (!(responseObject instanceof JSONObject)) {
                            throw new JSONException("Response is not a JSON object");
                        }

                        responseString = ((JSONObject) responseObject).toString(2);
                    } catch (JSONException e) {
                        responseString = responseObject.toString();
                    }

                    logger.d("[" + httpMessage.getUrl() + "] Response received :\n" + responseString);

                    // Break follows in both branches, so an accepted status never retries, even
                    // when it has no body.
                    res = httpResponse;
                } else {
                    logger.d("[" + httpMessage.getUrl() + "] No response received");
                }

                break;
            } else {
                // Here, the HTTP request failed for some reason.
                // It retries after (attempt_number + 1)^2 * 5 seconds, capped at 5 minutes, up to MAX_RETRY_REQUEST attempts.
                // e.g, first retry will occur after 5 seconds, then 20 seconds...

                int timeout = Math.min((i + 1) * 5 * 1000 * (i + 1), 5 * 60 * 1000);
                // With the cap, i = 2 waits 45 s, and i = 7 would give 320 s, which is clamped to
                // 300 s. The sleep also runs after the final failed attempt, before the loop ends.
                logger.d("[" + httpMessage.getUrl() + "] Request attempt n°" + i
                        + " failed. Will retry in "
                        + (timeout * 1.0 / 1000) + " seconds");

                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    logger.e("Exception while waiting for next retry", e);
                    // An interrupt abandons the remaining attempts, and res, still null, is
                    // returned.
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Send data to server and handles response from server.
     * @param httpMessage http message include with request to be launched.
     * @return HTTPResponse corresponding to response.
     */
    @NonNull
    private HTTPResponse request(HTTPMessage httpMessage) {
        HTTPResponse result;
        // Building the connection belongs to the message. A null connection is reported with a
        // default response instead of an exception.
        HttpURLConnection connection = httpMessage.createRequest();
        if (connection == null) {
            result = new HTTPResponse();
            logger.e("Error occurred connecting to server.");
        } else {
            try {
                connection.connect();

                int responseCode = connection.getResponseCode();

                // Error statuses and 304 are given a JSON response with a null body without
                // reading the stream, so send sees no payload for them.
                if ((responseCode >= 400 && responseCode < 600)
                        || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    result = new HTTPResponse.JSON(responseCode, null);
                } else if (httpMessage instanceof HTTPCampaign.InAppTemplate) {

                    HTTPCampaign.InAppTemplate campaign = (HTTPCampaign.InAppTemplate) httpMessage;

                    // The campaign identifier is used as the file name. getFileResult confines it
                    // to the download directory.
                    File file = getFileResult(campaign.getCampaign().getIdentifier(), connection);
                    result = new HTTPResponse.File(responseCode, file);
                } else {
                    // Handle the information received from server.
                    JSONObject jsonObject = getJSONResult(connection);

                    result = new HTTPResponse.JSON(responseCode, jsonObject);
                }
            } catch (Exception e){
                // This catch also takes the IllegalStateException that getJSONResult throws on a
                // read error, so callers get a response and never an exception.
                result = new HTTPResponse();
                logger.e("Error occurred connecting to server.", e);
            }
        }

        // Disconnects on every path, including after an exception, once the body has been consumed
        // or abandoned.
        if (connection != null) connection.disconnect();

        return result;
    }

    /**
     * Joins the body lines without separators, because readLine drops line terminators, and parses
     * the result as one JSON object. Text that does not parse becomes an empty object, so the
     * result is never null. Read errors are turned into an IllegalStateException.
     */
    @NonNull
    private JSONObject getJSONResult(HttpURLConnection httpURLConnection) {
        StringBuilder sb = new StringBuilder(1024);
        JSONObject res;

        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
            // No charset is given, so the platform default decodes the bytes.
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);

            String str;
            while ((str = bufferedReader.readLine()) != null) {
                sb.append(str);
            }
        } catch (IOException e) {
            if (e instanceof SocketTimeoutException) {
                logger.e("Timeout raised from reading the result of the following request " +
                        httpURLConnection.getURL(), e);
            } else {
                logger.e("I/O error exception occurred.", e);
            }
            throw new IllegalStateException(e);
        } finally {
            try {
                if (bufferedReader != null) bufferedReader.close();
                if (inputStreamReader != null) inputStreamReader.close();
                if (inputStream != null) inputStream.close();
            } catch (Exception e) {
                logger.e(e.toString());
            }
        }

        // A read error is rethrown above, so only fully read text is parsed here.
        String jsonResponseString = sb.toString();

        try {
            res = new JSONObject(new JSONTokener(jsonResponseString));
        } catch (JSONException e) {
            logger.e("Failed to parse the server response for the following request " +
                    httpURLConnection.getURL(), e);

            res = new JSONObject();
        }

        return res;
    }

    /**
     * Streams the body into a file named after the campaign in the cache download directory. If
     * the file already exists it is returned unchanged without rewriting, and the method returns
     * null when the name resolves outside the directory, the file can't be created or the copy
     * fails.
     */
    @Nullable
    private File getFileResult(String fileName, HttpURLConnection httpURLConnection) {
        File res = null;

        if (downloadsDirectory == null) {
            downloadsDirectory = new File(context.getExternalCacheDir(), "DownloadsNorleNor");

            logger.d("InApp template download directory : " + downloadsDirectory.getAbsolutePath());

            if (!downloadsDirectory.exists() && !downloadsDirectory.mkdirs()) {
                logger.e("Couldn't create InApp template directory. InApp template campaigns will not be displayed");
            }
        }

        if (downloadsDirectory.isDirectory()) {
            res = new File(downloadsDirectory, fileName);

            // An identifier such as "../x" canonicalizes to a path beside the directory and is
            // refused here, before anything is created.
            if (!isInsideDirectory(downloadsDirectory, res)) {
                logger.e("Invalid InApp template file name : " + fileName);
                return null;
            }

            logger.d("File destination : " + res.getAbsolutePath());

            boolean created = false;
            try {
                // createNewFile returns false when the file already exists. An IOException
                // returns null.
                created = res.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            if (created) {
                InputStream input = null;
                FileOutputStream output = null;
                try {
                    input = httpURLConnection.getInputStream();
                    output = new FileOutputStream(res);

                    byte[] buf = new byte[64 * 1024];
                    int numread;
                    // read returns -1 at end of stream, which ends the loop. The buffer is 64 KiB.
                    while ((numread = input.read(buf)) > 0) {
                        output.write(buf, 0, numread);
                    }

                    // Closed here so a failing close is caught below and deletes the partial file.
                    // The finally block closes them again, which is harmless.
                    output.close();
                    input.close();

                    logger.d("Downloaded campaign file with success.");
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.d("Error in downloading campaign file:" + e.getMessage());
                    if (res.exists()) {
                        // Removes the partly written file so a later attempt can create it fresh,
                        // because createNewFile refuses an existing file.
                        res.delete();
                    }
                    res = null;
                } finally {
                    try {
                        if (output != null) output.close();
                        if (input != null) input.close();
                    } catch (Exception e) {
                        logger.e(e.toString());
                    }
                }
            } else {
                // The existing file is still returned as the result even though this message is
                // logged as an error.
                logger.e("Error in creating the file to the following destination : "
                        + res.getAbsolutePath() + ". File already exists.");
            }
        }

        return res;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. If resolution fails, the file is treated as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator stops a sibling such as "DownloadsNorleNorX/a" from
            // matching by prefix. It also rejects the directory itself, which an empty file name
            // resolves to.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
