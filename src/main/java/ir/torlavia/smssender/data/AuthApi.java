/*
 * Wraps the account server's JSON-over-HTTP endpoints behind blocking static calls. Each public
 * method builds an optional JSON body and hands it to send, which opens a connection to BASE plus
 * the path, adds a bearer token when one is given, and folds the reply into a Result. An I/O
 * failure anywhere in that exchange, including a timeout, becomes status -1 with code "network".
 * Any HTTP reply, error statuses included, keeps its real status, and its "code" field and JSON
 * body when the reply parses.
 */
package ir.torlavia.smssender.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the account server. Calls block, so call from a background thread.
 * Network failures map to status -1 with code "network"; 2xx to success.
 */
public final class AuthApi {

    /** The system property torlavia.auth.base points it elsewhere, such as at stubs/AccountServer. */
    public static final String BASE = System.getProperty("torlavia.auth.base", "https://sms-panel.example/wp-json/panel/v1");
    /**
     * Used for both the connect timeout and the read timeout; either one expiring raises an
     * IOException and so yields a status -1 result.
     */
    private static final int TIMEOUT_MS = 15000;

    private AuthApi() {
    }

    /**
     * code comes from the reply's "code" field and is null when that field is absent or the reply
     * is not a JSON object; body is null in the second case, for example an empty reply.
     */
    public static final class Result {
        /** HTTP status, or -1 when no response came back (offline). */
        public final int status;
        public final String code;
        public final JSONObject body;

        Result(int status, String code, JSONObject body) {
            this.status = status;
            this.code = code;
            this.body = body;
        }

        /**
         * A network failure (-1) is also not ok, so callers must read status to tell offline from
         * a rejection such as 401.
         */
        public boolean ok() {
            return status >= 200 && status < 300;
        }
    }

    public static Result requestOtp(String phone) {
        JSONObject body = new JSONObject();
        put(body, "phone", phone);
        return send("POST", "/auth/otp/request", body, null);
    }

    /**
     * confirm_replace is put directly because the put helper only takes strings; it goes out as a
     * JSON boolean.
     */
    public static Result verifyOtp(String phone, String code, String deviceId, String deviceName, boolean confirmReplace) {
        JSONObject body = new JSONObject();
        put(body, "phone", phone);
        put(body, "code", code);
        put(body, "device_id", deviceId);
        put(body, "device_name", deviceName);
        try {
            body.put("confirm_replace", confirmReplace);
        } catch (JSONException ignored) {
        }
        return send("POST", "/auth/otp/verify", body, null);
    }

    /**
     * The old token travels only in the Authorization header; the local free-plan count goes in
     * the body as the integer "free_sent".
     */
    public static Result refresh(String oldToken, String deviceId, int localFreeSent) {
        JSONObject body = new JSONObject();
        put(body, "device_id", deviceId);
        try {
            body.put("free_sent", localFreeSent);
        } catch (JSONException ignored) {
        }
        return send("POST", "/auth/token/refresh", body, oldToken);
    }

    public static Result plans() {
        return send("GET", "/plans", null, null);
    }

    public static Result status(String token) {
        return send("GET", "/subscription/status", null, token);
    }

    /** DELETEs a device of the account by its id. */
    public static Result deleteDevice(String token, String deviceId) {
        // deviceId is appended to the path exactly as given.
        return send("DELETE", "/devices/" + deviceId, null, token);
    }

    public static Result checkout(String token, String plan) {
        JSONObject body = new JSONObject();
        put(body, "plan", plan);
        return send("POST", "/subscription/checkout", body, token);
    }

    /**
     * A null value is stored as JSONObject.NULL, so the key still goes out as JSON null; org.json
     * drops a key that is put with a plain null.
     */
    private static void put(JSONObject body, String key, String value) {
        try {
            body.put(key, value != null ? value : JSONObject.NULL);
        } catch (JSONException ignored) {
        }
    }

    private static Result send(String method, String path, JSONObject body, String bearerToken) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(BASE + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (bearerToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            // Only requests with a body open the output stream; GET and DELETE calls pass null and
            // send no payload.
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            // Sends the request, or finishes it, and blocks until the status line arrives.
            int status = connection.getResponseCode();
            String text;
            // getInputStream throws for error statuses such as 404, so the error stream is read
            // instead to keep the server's error JSON.
            try {
                text = read(connection.getInputStream());
            } catch (IOException e) {
                text = read(connection.getErrorStream());
            }
            // A reply that is not JSON leaves json and code null but keeps the real status; for
            // example an empty "" reply gives Result(status, null, null).
            JSONObject json = null;
            String code = null;
            try {
                json = new JSONObject(text);
                code = json.optString("code", null);
            } catch (JSONException ignored) {
            }
            return new Result(status, code, json);
        } catch (IOException e) {
            // Reached on connect, write or read failures, and also when reading the error stream
            // itself fails.
            return new Result(-1, "network", null);
        } finally {
            // Runs on every path, success or failure, so each call releases its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A null stream gives "", which then fails JSON parsing upstream. Lines are joined with no
     * separators, which leaves JSON intact.
     */
    private static String read(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            return out.toString();
        }
    }
}
