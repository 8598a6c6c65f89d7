package ir.torlavia.smssender.data;

import android.content.Context;

/**
 * Decides, without any network call, whether this device may send, based on the cached signed
 * license token.
 */
public final class AccessGate {

    public enum Decision { ALLOWED, NEED_LOGIN, DEVICE_MISMATCH, OFFLINE_EXPIRED, TRIAL_ENDED, QUOTA_ENDED }

    private AccessGate() {
    }

    /**
     * Rules are checked in order and the first failure decides: no token, a token that does not
     * verify, another device, offline window passed, then trial and quota. Paid plans skip the
     * last two.
     */
    public static Decision check(Context context) {
        String token = LicenseStore.token(context);
        if (token == null) return Decision.NEED_LOGIN;

        LicenseVerifier.Payload payload = LicenseVerifier.verify(
                token, LicenseVerifier.effectivePublicKey(LicenseStore.publicKey(context)));
        if (payload == null) return Decision.NEED_LOGIN; // bad signature or a foreign token: log in again

        if (!LicenseStore.deviceId(context).equals(payload.device)) return Decision.DEVICE_MISMATCH;

        // Token times are unix seconds, so milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000L;
        if (now > payload.offlineUntil) return Decision.OFFLINE_EXPIRED;

        if (!payload.isPaid()) {
            // A free account without an active trial end may not send.
            if (payload.trialEnds == null || now >= payload.trialEnds) return Decision.TRIAL_ENDED;
            // Reached only while a free trial is still running; zero or fewer remaining slots
            // block sending.
            if (FreeQuota.remaining(context) <= 0) return Decision.QUOTA_ENDED;
        }

        return Decision.ALLOWED;
    }

    /** Token exists but has expired \u2014 worth a background refresh. */
    public static boolean needsRefresh(Context context) {
        String token = LicenseStore.token(context);
        if (token == null) return false;
        LicenseVerifier.Payload payload = LicenseVerifier.verify(
                token, LicenseVerifier.effectivePublicKey(LicenseStore.publicKey(context)));
        if (payload == null) return false;
        // check() never looks at expires, so a token past expires can still be ALLOWED until
        // offlineUntil; this only signals that a refresh is worth trying.
        return (System.currentTimeMillis() / 1000L) > payload.expires;
    }

    /**
     * Free-plan accounts are shown the free quota (sent/remaining). The plan is read from the cached
     * (signed) token and defaults to free when there is none or it does not verify. A verified paid
     * token flips this to false.
     */
    public static boolean isFreePlan(Context context) {
        String token = LicenseStore.token(context);
        if (token == null) return true; // no cached license yet -> show the free quota
        LicenseVerifier.Payload payload = LicenseVerifier.verify(
                token, LicenseVerifier.effectivePublicKey(LicenseStore.publicKey(context)));
        return payload == null || !payload.isPaid(); // free unless a signed token says otherwise
    }
}
