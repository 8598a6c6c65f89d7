package ir.torlavia.smssender.util;

import android.content.res.Resources;

import java.util.Locale;

import ir.torlavia.smssender.data.SettingManager;

/**
 * The UI language. The stored tag is applied to new activity contexts by MainActivity's
 * attachBaseContext; these calls need SettingManager initialized.
 */
public final class LocaleUtils {

    private LocaleUtils() {}

    /** Makes the stored language the JVM default, so formatting follows it too. */
    public static void applyLocale() {
        Locale.setDefault(resolve(SettingManager.getLanguage()));
    }

    public static boolean isPersianLocale() {
        return "fa".equals(Locale.getDefault().getLanguage());
    }

    /**
     * Stores the tag; the caller recreates the activity. attachBaseContext keeps the JVM default
     * for "auto", so the default is set here first.
     */
    public static void setLocale(String tag) {
        SettingManager.setLanguage(tag);
        Locale.setDefault(resolve(tag));
    }

    private static Locale resolve(String tag) {
        return "auto".equals(tag)
                ? Resources.getSystem().getConfiguration().getLocales().get(0)
                : Locale.forLanguageTag(tag);
    }
}
