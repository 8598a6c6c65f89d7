/*
 * Renews the cached license token on a new thread. It posts the stored token and the local free
 * count, saves the returned token, merges the server's "free_sent" into FreeQuota, and then
 * fetches subscription status into SubscriptionCache. A 401 or 403 reply wipes the stored license
 * and the cache, while network or other failures leave both as they are. When no token is stored,
 * the listener is called at once on the caller's thread; otherwise it runs on the worker thread.
 */
package ir.torlavia.smssender.data;

import android.content.Context;

/**
 * Refreshes the cached license token in the background and updates the subscription cache.
 * Does nothing beyond notifying the listener when no token is stored.
 */
public final class LicenseRefresher {

    public interface Listener {
        void onRefreshed(boolean hasLicense);
    }

    private LicenseRefresher() {
    }

    public static void refreshIfNeededAsync(Context context) {
        refreshIfNeededAsync(context, null);
    }

    public static void refreshIfNeededAsync(Context context, Listener listener) {
        // The application context is captured by the thread instead of the caller's context.
        Context app = context.getApplicationContext();
        String token = LicenseStore.token(app);
        if (token == null) {
            if (listener != null) {
                listener.onRefreshed(false);
            }
            return;
        }
        new Thread(() -> {
            String deviceId = LicenseStore.deviceId(app);
            AuthApi.Result result = AuthApi.refresh(token, deviceId, FreeQuota.used(app));
            boolean hasLicense = false;
            // Only a 2xx reply carrying a "token" counts as renewed.
            if (result.ok() && result.body != null && result.body.has("token")) {
                String newToken = result.body.optString("token");
                LicenseStore.saveToken(app, newToken);
                // -1 marks an absent field, so no merge is done.
                int serverSent = result.body.optInt("free_sent", -1);
                if (serverSent >= 0) {
                    FreeQuota.mergeServer(app, serverSent);
                }
                hasLicense = true;
                // Status feeds the subscription cache.
                AuthApi.Result status = AuthApi.status(newToken);
                if (status.ok() && status.body != null) {
                    SubscriptionCache.save(app, status.body);
                }
            } else if (result.status == 403 || result.status == 401) {
                // Rejected, not a network failure — drop the dead token.
                LicenseStore.clear(app);
                SubscriptionCache.clear(app);
            }
            if (listener != null) {
                listener.onRefreshed(hasLicense);
            }
        }, "sms-license-refresh").start();
    }
}
