/*
 * Stores the signed license for offline use: phone, token, verifying public key and a per-install
 * device id. It uses one lazily created SharedPreferences per process, encrypted when the Keystore
 * setup succeeds and otherwise the plain file "torlavia_license_plain". saveSession writes phone,
 * token and key together, and saveToken swaps only the token. clear removes phone and token but
 * keeps device_id and public_key, so the device id stays the same across logins.
 */
package ir.torlavia.smssender.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.UUID;

/**
 * Persists the signed license offline in EncryptedSharedPreferences (AES256-GCM over Android
 * Keystore). Also owns the stable device_id that binds the license to this handset.
 */
public final class LicenseStore {

    private static final String FILE = "torlavia_license";
    private static final String K_PHONE = "phone";
    private static final String K_TOKEN = "token";
    private static final String K_DEVICE_ID = "device_id";
    private static final String K_PUBLIC_KEY = "public_key";

    /**
     * Cached for the process lifetime. The encrypted file and the fallback file are separate, so
     * values saved in one are not visible through the other.
     */
    private static SharedPreferences prefs;

    private LicenseStore() {
    }

    /**
     * Synchronized so the preferences are built only once even when first used from several
     * threads.
     */
    private static synchronized SharedPreferences prefs(Context context) {
        if (prefs == null) {
            try {
                MasterKey masterKey = new MasterKey.Builder(context.getApplicationContext())
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();
                prefs = EncryptedSharedPreferences.create(
                        context.getApplicationContext(),
                        FILE,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (Exception e) {
                // Keystore unavailable — fall back to plain prefs; the signature still
                // prevents forging a token, only local exposure differs.
                prefs = context.getApplicationContext().getSharedPreferences(FILE + "_plain", Context.MODE_PRIVATE);
            }
        }
        return prefs;
    }

    /**
     * Synchronized so two concurrent first calls cannot create and store two different ids. A
     * random UUID is made once and then reused.
     */
    public static synchronized String deviceId(Context context) {
        SharedPreferences p = prefs(context);
        String id = p.getString(K_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString(K_DEVICE_ID, id).apply();
        }
        return id;
    }

    public static String phone(Context context) {
        return prefs(context).getString(K_PHONE, null);
    }

    public static String token(Context context) {
        return prefs(context).getString(K_TOKEN, null);
    }

    public static String publicKey(Context context) {
        return prefs(context).getString(K_PUBLIC_KEY, null);
    }

    /**
     * apply() writes asynchronously; reads through the same cached prefs see the new values
     * immediately.
     */
    public static void saveSession(Context context, String phone, String token, String publicKeyB64) {
        prefs(context).edit()
                .putString(K_PHONE, phone)
                .putString(K_TOKEN, token)
                .putString(K_PUBLIC_KEY, publicKeyB64)
                .apply();
    }

    public static void saveToken(Context context, String token) {
        prefs(context).edit().putString(K_TOKEN, token).apply();
    }

    public static void clear(Context context) {
        // device_id and public_key are not removed here.
        prefs(context).edit().remove(K_PHONE).remove(K_TOKEN).apply();
    }
}
