package ir.torlavia.smssender.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * The app's settings in prefs "setting_prefs". init must run before any other call; MainActivity
 * does it first in onCreate. The language lives under "language_v1", where attachBaseContext
 * reads it directly.
 */
public final class SettingManager {
    private static final String PREF_NAME = "setting_prefs";
    private static final String KEY_LANGUAGE = "language_v1";
    private static final String KEY_DARK_MODE = "dark_mode";
    private static final String KEY_FIRST_LAUNCH_DONE = "first_launch_done";
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";
    private static final String KEY_DISCLAIMER_ACCEPTED = "disclaimer_accepted";
    private static final String KEY_AUTO_ENTER_EDITOR = "auto_enter_editor";
    private static final String KEY_LAST_UPDATE_CHECK = "last_update_check";
    private static final String KEY_UPDATE_VERSION = "update_latest_version";
    private static final String KEY_UPDATE_VERSION_CODE = "update_latest_version_code";

    private static SharedPreferences prefs;

    private SettingManager() {
    }

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** One of AppCompatDelegate's MODE_NIGHT_FOLLOW_SYSTEM, MODE_NIGHT_NO, MODE_NIGHT_YES. */
    public static int getDarkMode() {
        return prefs.getInt(KEY_DARK_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void setDarkMode(int mode) {
        prefs.edit().putInt(KEY_DARK_MODE, mode).apply();
    }

    /** "auto", "fa-IR" or "en-US". */
    public static String getLanguage() {
        return prefs.getString(KEY_LANGUAGE, "auto");
    }

    /** commit, not apply: the activity recreates right after and reads the tag again. */
    public static void setLanguage(String tag) {
        prefs.edit().putString(KEY_LANGUAGE, tag).commit();
    }

    public static boolean isFirstLaunchDone() {
        return prefs.getBoolean(KEY_FIRST_LAUNCH_DONE, false);
    }

    public static void setFirstLaunchDone(boolean done) {
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH_DONE, done).apply();
    }

    public static boolean isPrivacyAccepted() {
        return prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false);
    }

    public static void setPrivacyAccepted(boolean accepted) {
        prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, accepted).apply();
    }

    public static boolean isDisclaimerAccepted() {
        return prefs.getBoolean(KEY_DISCLAIMER_ACCEPTED, false);
    }

    public static void setDisclaimerAccepted(boolean accepted) {
        prefs.edit().putBoolean(KEY_DISCLAIMER_ACCEPTED, accepted).apply();
    }

    /** Whether the editor opens once the number column of a new file is chosen. */
    public static boolean autoEnterEditor() {
        return prefs.getBoolean(KEY_AUTO_ENTER_EDITOR, true);
    }

    public static void setAutoEnterEditor(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_ENTER_EDITOR, enabled).apply();
    }

    public static void setLastUpdateCheck(long millis) {
        prefs.edit().putLong(KEY_LAST_UPDATE_CHECK, millis).apply();
    }

    /** Keeps the newest release the update server reported. */
    public static void setUpdateInfo(UpdateInfo info) {
        prefs.edit()
                .putString(KEY_UPDATE_VERSION, info.latestVersion)
                .putInt(KEY_UPDATE_VERSION_CODE, info.latestVersionCode)
                .apply();
    }
}
