/*
 * Counts SMS parts sent per SIM subscription over a rolling 24-hour window. Usage is kept as one
 * JSON object in SharedPreferences, with an array of {ts, p} entries for each "sub_<id>".
 * recordUsage appends an entry. currentUsage and windowResetAt read entries through loadRecords,
 * which keeps only the ones still inside the window. All public methods are synchronized on the
 * class, so their read-modify-write of the shared root cannot interleave within one process.
 */
package ir.torlavia.smssender.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyUsageManager {
    private static final String TAG = "DailyUsageManager";
    private static final String PREF_NAME = "daily_usage_prefs";
    private static final String KEY_USAGE = "usage_v1";
    public static final int DAILY_PART_LIMIT = 1500;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the window slides with the current time rather than
     * resetting at midnight.
     */
    private static final long WINDOW_MS = 24L * 60L * 60L * 1000L;

    public static class UsageRecord {
        public long timestamp;
        public int parts;

        public UsageRecord(long timestamp, int parts) {
            this.timestamp = timestamp;
            this.parts = parts;
        }
    }

    private DailyUsageManager() {
    }

    /**
     * Sums parts of in-window records; e.g. entries of 3 and 2 parts from an hour ago give 5,
     * while a 4-part entry from 25 hours ago adds nothing.
     */
    public static synchronized int currentUsage(Context context, int subId) {
        List<UsageRecord> records = loadRecords(context, subId);
        long now = System.currentTimeMillis();

        int total = 0;
        for (UsageRecord record : records) {
            if (now - record.timestamp < WINDOW_MS) {
                total += record.parts;
            }
        }
        return total;
    }

    /**
     * Returns the moment the oldest in-window entry leaves the window, which is when usage first
     * drops: an oldest entry at T gives T + 86,400,000. It returns 0 when there are no entries in
     * the window.
     */
    public static synchronized long windowResetAt(Context context, int subId) {
        List<UsageRecord> records = loadRecords(context, subId);
        if (records.isEmpty()) {
            return 0L;
        }
        long now = System.currentTimeMillis();
        long earliest = Long.MAX_VALUE;
        for (UsageRecord record : records) {
            if (now - record.timestamp < WINDOW_MS && record.timestamp < earliest) {
                earliest = record.timestamp;
            }
        }
        return earliest == Long.MAX_VALUE ? 0L : earliest + WINDOW_MS;
    }

    public static synchronized void recordUsage(Context context, int subId, int parts) {
        // Zero or negative counts are ignored, so they never create an entry.
        if (parts <= 0) {
            return;
        }
        try {
            JSONObject root = readRoot(context);
            JSONArray array = root.optJSONArray(keyFor(subId));
            if (array == null) {
                array = new JSONArray();
            }

            // Stamped with wall-clock time, so changing the device clock moves entries into or out
            // of the window.
            JSONObject item = new JSONObject()
                    .put("ts", System.currentTimeMillis())
                    .put("p", parts);
            array.put(item);

            root.put(keyFor(subId), array);
            writeRoot(context, root);
        } catch (JSONException e) {
            Log.e(TAG, "recordUsage failed", e);
        }
    }

    public static synchronized void clearAll(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_USAGE).apply();
    }

    /**
     * Removes only this subscription's array; other subscriptions' usage is kept.
     */
    public static synchronized void clearForSub(Context context, int subId) {
        try {
            JSONObject root = readRoot(context);
            root.remove(keyFor(subId));
            writeRoot(context, root);
        } catch (JSONException e) {
            Log.e(TAG, "clearForSub failed", e);
        }
    }

    /**
     * An entry missing "ts" reads as 0 and falls outside the window, and a missing "p" counts as
     * 0. A non-object element throws, and then only the records collected before it are returned.
     */
    private static List<UsageRecord> loadRecords(Context context, int subId) {
        List<UsageRecord> result = new ArrayList<>();
        try {
            JSONObject root = readRoot(context);
            JSONArray array = root.optJSONArray(keyFor(subId));
            if (array == null) {
                return result;
            }

            long now = System.currentTimeMillis();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                long ts = obj.optLong("ts", 0L);
                int parts = obj.optInt("p", 0);
                if (now - ts < WINDOW_MS) {
                    result.add(new UsageRecord(ts, parts));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "loadRecords failed", e);
        }
        return result;
    }

    private static String keyFor(int subId) {
        return "sub_" + subId;
    }

    /**
     * A missing key reads as an empty object; stored text that is not valid JSON throws to the
     * caller, which logs it.
     */
    private static JSONObject readRoot(Context context) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String raw = prefs.getString(KEY_USAGE, "{}");
        return new JSONObject(raw);
    }

    /**
     * apply() updates the in-memory prefs at once and writes to disk later, so the next read in
     * this process already sees the change.
     */
    private static void writeRoot(Context context, JSONObject root) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_USAGE, root.toString()).apply();
    }
}
