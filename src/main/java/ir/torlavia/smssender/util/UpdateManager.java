/*
 * Asks a remote endpoint, on a new thread named app-update-check, whether a newer release exists,
 * and reports the outcome through Callback. A GET query is built from this build's package id,
 * version name, version code and a fixed platform value. The reply is sorted into outcomes: HTTP
 * 304 gives onResult(null), any other non-200 status or a JSON body holding both code and message
 * gives onError, and otherwise the body is parsed into UpdateInfo and passed to onResult.
 * Callbacks run on the worker thread, so UI work inside them needs its own hop to the main thread.
 * A separate helper reports whether the device has a connected active network.
 */
package ir.torlavia.smssender.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ir.torlavia.smssender.BuildConfig;
import ir.torlavia.smssender.data.UpdateInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the latest release info from the update endpoint on a background thread
 * and reports it through a {@link Callback}, which is invoked on that thread.
 */
public final class UpdateManager {

    /** The system property torlavia.update.endpoint points it elsewhere, such as at stubs/UpdateServer. */
    private static final String ENDPOINT =
            System.getProperty("torlavia.update.endpoint", "https://updates.example/wp-json/appvendor/v1/app/update");

    /** Public download page. */
    public static final String WEBSITE_DOWNLOAD_PAGE = "https://updates.example/app/download/";

    private static final String TAG = "UpdateManager";
    /**
     * Going over either timeout raises a SocketTimeoutException, which is an IOException and lands
     * in the first catch below.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private UpdateManager() {}

    /** Receives either the parsed UpdateInfo (null when nothing changed) or the error that occurred. */
    public interface Callback {
        void onResult(@Nullable UpdateInfo info);
        void onError(@NonNull Exception error);
    }

    public static void checkForUpdates(@NonNull Callback callback) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                String urlString = ENDPOINT
                        + "?package=" + BuildConfig.APPLICATION_ID
                        + "&version=" + BuildConfig.VERSION_NAME
                        + "&versionCode=" + BuildConfig.VERSION_CODE
                        + "&platform=android";

                Log.d(TAG, "checkForUpdates URL: " + urlString);

                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestMethod("GET");

                // This call sends the request; unreachable hosts or timeouts surface here as
                // IOException.
                int code = connection.getResponseCode();
                Log.d(TAG, "HTTP response code: " + code);

                // Not-modified is a success with no data, so callers must treat a null info as
                // nothing new rather than as a failure.
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    callback.onResult(null);
                    return;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    // The error stream can be null when the server sent no body; readFullySafe
                    // turns that into an empty string so logging the failure cannot throw.
                    String body = readFullySafe(connection.getErrorStream());
                    Log.w(TAG, "HTTP error " + code + ": " + body);
                    callback.onError(new IOException("HTTP " + code));
                    return;
                }

                // Reached only on 200; a body that is not a JSON object makes the next line throw
                // JSONException.
                String body = readFully(connection.getInputStream());
                Log.d(TAG, "response body: " + body);
                JSONObject json = new JSONObject(body);

                // An error object { code: '...', message: '...' } can arrive with HTTP 200
                if (json.has("code") && json.has("message")) {
                    String errCode = json.optString("code");
                    Log.w(TAG, "WP error: " + errCode);
                    // Only the code string becomes the exception message; the message text from
                    // the body is dropped.
                    callback.onError(new IOException(errCode));
                    return;
                }

                UpdateInfo info = UpdateInfo.fromJson(json);
                Log.d(TAG, "parsed: latest=" + info.latestVersion
                        + " code=" + info.latestVersionCode
                        + " min=" + info.minVersion
                        + " force=" + info.forceUpdate);
                callback.onResult(info);
            } catch (IOException e) {
                Log.w(TAG, "checkForUpdates IO error: " + e.getMessage());
                callback.onError(e);
            } catch (JSONException e) {
                Log.w(TAG, "checkForUpdates JSON error: " + e.getMessage());
                callback.onError(e);
            } catch (Exception e) {
                Log.e(TAG, "checkForUpdates unexpected error: " + e.getMessage(), e);
                callback.onError(e);
            } finally {
                // The connection is still null when URL building or opening fails; the finally
                // also runs after the early returns above.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "app-update-check").start();
    }

    /** Convenience: returns true if the device reports an active network connection. */
    public static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service is treated as offline.
        if (cm == null) return false;
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    /**
     * Lines are joined with no separator, so line breaks vanish; JSON stays valid because raw
     * newlines may only sit between tokens. The try-with-resources closes the stream.
     */
    private static String readFully(@NonNull InputStream stream) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    /**
     * Used only for logging: a null stream gives an empty string and a read failure gives the
     * exception message, which can itself be null.
     */
    private static String readFullySafe(@Nullable InputStream stream) {
        if (stream == null) return "";
        try {
            return readFully(stream);
        } catch (IOException e) {
            return e.getMessage();
        }
    }
}
