package com.dorbevex.android.internal.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.utils.Ln;

import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends sessions with the logs attached to them. The body is {"sessions": [...]}, each session
 * with its id, its context, its end date and its logs. The reply holds "success" (see
 * RequestManager.sendLogsToServer).
 */
public class HTTPLogs extends HTTPMessage {

    private static final Ln logger = new Ln(HTTPLogs.class);

    @NonNull
    private final List<Session> sessions;

    public HTTPLogs(@Nullable NorleNor.ApiMode apiMode, @NonNull List<Session> sessions, @Nullable URL url) {
        super(apiMode, url, HTTPMethod.POST);
        this.sessions = sessions;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sessions", sessionsToJSON(sessions));
        return json;
    }

    /**
     * The JSON sent for these sessions. RequestManager also measures upload sizes with it.
     */
    @NonNull
    public static JSONArray sessionsToJSON(@NonNull List<Session> sessions) {
        JSONArray array = new JSONArray();
        for (Session session : sessions) {
            array.put(sessionToJSON(session));
        }
        return array;
    }

    /**
     * The JSON sent for one session and the logs it holds. A log that cannot be written is left
     * out.
     */
    @NonNull
    public static JSONObject sessionToJSON(@NonNull Session session) {
        JSONObject json;
        try {
            json = HTTPSession.sessionInfo(session);
            json.put("session_id", session.getSessionId());
            if (session.getEndDate() != null) {
                json.put("end_date", session.getEndDate().getTime());
            }
            json.put("closed", session.isClosed());
        } catch (JSONException e) {
            logger.e("Cannot write session " + session.getLocalId(), e);
            json = new JSONObject();
        }

        JSONArray logs = new JSONArray();
        if (session.getLogs() != null) {
            for (Log log : session.getLogs()) {
                try {
                    logs.put(logToJSON(log));
                } catch (JSONException e) {
                    logger.e("Cannot write log " + log, e);
                }
            }
        }
        try {
            json.put("logs", logs);
        } catch (JSONException e) {
            logger.e("Cannot write the logs of session " + session.getLocalId(), e);
        }
        return json;
    }

    @NonNull
    private static JSONObject logToJSON(@NonNull Log log) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", log.getLogType().name());
        json.put("name", log.getName());
        json.put("date", log.getDate().getTime());
        json.put("user_id", log.getUserId());
        // A details object holding a single value is sent as that value; empty details are left
        // out.
        json.put("details", log.getDetails().toSend());
        return json;
    }
}
