package ir.torlavia.smssender.data;

import android.content.Context;
import android.content.SharedPreferences;

import ir.torlavia.smssender.util.QuotaRules;

/**
 * The free plan's message quota, counted on this device per account phone and merged with
 * the count the server reports.
 */
public final class FreeQuota {

    static final String FILE = "torlavia_free_quota";

    private FreeQuota() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Each account phone has its own count. With no phone stored, all use goes to the shared
     * "used_none" key.
     */
    private static String key(Context context) {
        String phone = LicenseStore.phone(context);
        return "used_" + (phone != null ? phone : "none");
    }

    public static synchronized int used(Context context) {
        return prefs(context).getInt(key(context), 0);
    }

    public static int remaining(Context context) {
        return QuotaRules.remaining(used(context));
    }

    /** Spends one slot, or returns false when the quota is gone. */
    public static synchronized boolean tryReserve(Context context) {
        int used = used(context);
        if (!QuotaRules.canReserve(used)) {
            return false;
        }
        // commit writes synchronously, so the reserved slot is stored before true is returned.
        prefs(context).edit().putInt(key(context), used + 1).commit();
        return true;
    }

    /** Gives one slot back. */
    public static synchronized void release(Context context) {
        // Never goes below zero.
        int used = used(context);
        if (used > 0) {
            prefs(context).edit().putInt(key(context), used - 1).commit();
        }
    }

    /**
     * The merge rule lives in QuotaRules. Prefs are written only when it changes the value.
     */
    public static synchronized void mergeServer(Context context, int serverSent) {
        int used = used(context);
        int merged = QuotaRules.merge(used, serverSent);
        if (merged != used) {
            prefs(context).edit().putInt(key(context), merged).commit();
        }
    }
}
