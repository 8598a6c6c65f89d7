/*
 * Keeps the status JSON as one string in its own prefs file. The file is reached through the
 * application context, so every Context reaches the same file. save replaces the whole entry and
 * clear removes it.
 */
package ir.torlavia.smssender.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The last subscription status the account server reported, kept for offline use.
 */
public final class SubscriptionCache {

    private static final String FILE = "torlavia_subscription_cache";
    private static final String K_STATUS = "status_json";

    private SubscriptionCache() {
    }

    public static void save(Context context, JSONObject status) {
        // apply writes to disk in the background; the new value can be read back at once.
        prefs(context).edit().putString(K_STATUS, status.toString()).apply();
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(K_STATUS).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
