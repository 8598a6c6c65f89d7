package ir.torlavia.smssender.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caches the plans list in SharedPreferences so that a plan's price and
 * discount percent can be looked up by its plan slug.
 */
public final class PlanCache {

    private static final String FILE     = "torlavia_plan_cache";
    private static final String K_PLANS  = "plans_json";

    private PlanCache() {}

    /**
     * Replaces the whole cached list. apply() writes asynchronously, so the call returns before
     * the file is written.
     */
    public static void save(Context ctx, JSONArray plansJson) {
        prefs(ctx).edit().putString(K_PLANS, plansJson.toString()).apply();
    }

    /** Returns the cached plan object matching `plan` slug, or null. */
    public static JSONObject find(Context ctx, String plan) {
        String raw = prefs(ctx).getString(K_PLANS, null);
        if (raw == null) return null;
        try {
            // Corrupt or non-array JSON is swallowed by the catch below and treated as "not
            // cached".
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject p = arr.optJSONObject(i);
                // The first match wins if slugs repeat. Entries without a "plan" key read as ""
                // here. A null slug throws inside the try, so it returns null like a miss.
                if (p != null && plan.equals(p.optString("plan"))) return p;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Convenience accessor for the cached price in Rial, or fallback. */
    public static long priceRial(Context ctx, String plan, long fallback) {
        JSONObject p = find(ctx, plan);
        // The fallback is used both when the plan is not cached and when the entry lacks
        // "price_rial".
        return p != null ? p.optLong("price_rial", fallback) : fallback;
    }

    /** Convenience accessor for the cached discount percent, or fallback. */
    public static int discountPercent(Context ctx, String plan, int fallback) {
        JSONObject p = find(ctx, plan);
        return p != null ? p.optInt("discount_percent", fallback) : fallback;
    }

    private static SharedPreferences prefs(Context ctx) {
        // The application context is used, so every caller reads the same private file whichever
        // Context it passes.
        return ctx.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
