/*
 * Keeps a most-recent-first list of the files used for sending, keyed by URI string. Each entry
 * stores the send settings used with that file: template, subscription id, number column and
 * signature. The list lives as one JSON array in SharedPreferences. Changes are whole-list
 * rewrites: getHistory parses the array, the caller edits the list, and saveHistory serializes and
 * stores it again.
 */
package ir.torlavia.smssender.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ir.torlavia.smssender.services.SMSSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryManager {
    private static final String PREF_NAME = "history_prefs";
    private static final String KEY_HISTORY = "history_list";
    /**
     * Cap on stored entries; addHistory trims anything beyond it.
     */
    private static final int MAX_HISTORY_SIZE = 6;

    public static class HistoryItem {
        public String path;
        public long timestamp;
        public String template;
        public int subId;
        public String numberColumn;
        public String signature;

        public HistoryItem(String path, long timestamp, String template, int subId, String numberColumn, String signature) {
            this.path = path;
            this.timestamp = timestamp;
            this.template = template;
            this.subId = subId;
            this.numberColumn = numberColumn;
            this.signature = signature;
        }
    }

    /**
     * An empty URI is ignored. Re-adding a known path replaces its settings and refreshes its
     * time. For example, with A..F stored, adding G gives G,A..E and F is dropped, while adding C
     * gives C,A,B,D,E,F.
     */
    public static void addHistory(Context ctx, String uriString, String template, int subId, String numberColumn, String signature) {
        if (TextUtils.isEmpty(uriString)) {
            return;
        }
        
        List<HistoryItem> history = getHistory(ctx);
        
        // Remove if already exists to move it to top
        for (int i = 0; i < history.size(); i++) {
            if (uriString.equals(history.get(i).path)) {
                history.remove(i);
                break;
            }
        }
        
        // Add new item to the beginning of the list
        HistoryItem newItem = new HistoryItem(uriString, System.currentTimeMillis(), template, subId, numberColumn, signature);
        history.add(0, newItem);
        
        // Keep only the latest 6
        if (history.size() > MAX_HISTORY_SIZE) {
            // The subList view is only serialized afterwards, never modified further.
            history = history.subList(0, MAX_HISTORY_SIZE);
        }
        
        // Save back to SharedPreferences
        saveHistory(ctx, history);
    }

    /**
     * Linear scan; returns null for an empty URI or a path not in the list.
     */
    public static HistoryItem getItem(Context ctx, String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return null;
        }
        List<HistoryItem> history = getHistory(ctx);
        for (HistoryItem item : history) {
            if (uriString.equals(item.path)) {
                return item;
            }
        }
        return null;
    }

    /**
     * A missing key gives an empty list. Invalid JSON is logged and returns whatever entries
     * parsed before the error. A missing subId falls back to SMSSender.getDefaultSubID(), and
     * missing text fields read as "" through optString.
     */
    public static List<HistoryItem> getHistory(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(KEY_HISTORY, "");
        List<HistoryItem> history = new ArrayList<>();
        
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // Entries are appended in stored order, so index 0 stays the most recent.
                    history.add(new HistoryItem(
                            obj.optString("path"),
                            obj.optLong("timestamp"),
                            obj.optString("template"),
                            obj.optInt("subId", SMSSender.getDefaultSubID()),
                            obj.optString("numberColumn"),
                            obj.optString("signature")
                    ));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return history;
    }

    public static void clearHistory(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_HISTORY).apply();
    }

    /**
     * An unknown path leaves the list unchanged, but it is still written back.
     */
    public static void removeHistoryItem(Context ctx, String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return;
        }
        
        List<HistoryItem> history = getHistory(ctx);
        for (int i = 0; i < history.size(); i++) {
            if (uriString.equals(history.get(i).path)) {
                history.remove(i);
                break;
            }
        }
        
        saveHistory(ctx, history);
    }

    /**
     * A null field is put with a plain null, which org.json drops, so that field reads back as ""
     * rather than null.
     */
    private static void saveHistory(Context ctx, List<HistoryItem> history) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (HistoryItem item : history) {
                JSONObject obj = new JSONObject();
                obj.put("path", item.path);
                obj.put("timestamp", item.timestamp);
                obj.put("template", item.template);
                obj.put("subId", item.subId);
                obj.put("numberColumn", item.numberColumn);
                obj.put("signature", item.signature);
                jsonArray.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_HISTORY, jsonArray.toString()).apply();
    }
}
