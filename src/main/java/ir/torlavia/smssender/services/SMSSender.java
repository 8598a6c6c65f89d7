package ir.torlavia.smssender.services;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIM subscriptions messages can go out through. Reading them needs READ_PHONE_STATE; without
 * it no SIM is visible.
 */
public final class SMSSender {
    private static final String TAG = "SMSSender";

    private SMSSender() {
    }

    public static List<SubscriptionInfo> getSubs(Context context) {
        try {
            List<SubscriptionInfo> subs = manager(context).getActiveSubscriptionInfoList();
            return subs != null ? subs : new ArrayList<>();
        } catch (SecurityException e) {
            Log.w(TAG, "READ_PHONE_STATE missing", e);
            return new ArrayList<>();
        }
    }

    /** Null when that SIM is not active or cannot be read. */
    public static SubscriptionInfo getSubBySubscriptionId(Context context, int subId) {
        try {
            return manager(context).getActiveSubscriptionInfo(subId);
        } catch (SecurityException e) {
            Log.w(TAG, "READ_PHONE_STATE missing", e);
            return null;
        }
    }

    /** The SIM the system uses for SMS by default. */
    public static int getDefaultSubID() {
        return SubscriptionManager.getDefaultSmsSubscriptionId();
    }

    private static SubscriptionManager manager(Context context) {
        return context.getSystemService(SubscriptionManager.class);
    }
}
