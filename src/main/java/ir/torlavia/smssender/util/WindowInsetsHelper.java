/*
 * Lets an activity draw behind the system bars and then restores spacing through padding.
 * applyEdgeToEdge stops the decor from fitting system windows and picks dark or light bar icons
 * from the app's night mode; the other three methods install inset listeners that overwrite one
 * padding edge of a given view with the current inset while keeping the other edges. The listeners
 * matter once applyEdgeToEdge has run, since a fitting decor absorbs the insets itself. Each
 * listener returns CONSUMED, so the view's children receive no insets.
 */
package ir.torlavia.smssender.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class WindowInsetsHelper {

    private WindowInsetsHelper() {}

    public static void applyEdgeToEdge(@NonNull Activity activity) {
        Window window = activity.getWindow();
        // With false the content extends under the status and navigation bars, leaving the inset
        // listeners to add the needed padding.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        boolean darkTheme = isDarkThemeActive(activity);
        // Light bars mean dark icons, used on a light theme; a dark theme keeps light icons.
        boolean lightBars = !darkTheme;
        WindowInsetsControllerCompat insetsController =
                new WindowInsetsControllerCompat(window, window.getDecorView());
        insetsController.setAppearanceLightStatusBars(lightBars);
        insetsController.setAppearanceLightNavigationBars(lightBars);
    }

    /**
     * Toolbar: extend background behind the status bar; keep title/icons below the system UI.
     */
    public static void applyToolbarInsets(@NonNull Activity activity, @Nullable View toolbar) {
        if (toolbar == null) {
            return;
        }
        // Setting a listener replaces any earlier one on this view; the top padding is overwritten
        // rather than added, so repeated inset passes do not pile up, but a top padding set in the
        // layout is lost.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> {
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            view.setPadding(
                    view.getPaddingLeft(),
                    statusBars.top,
                    view.getPaddingRight(),
                    view.getPaddingBottom());
            return WindowInsetsCompat.CONSUMED;
        });
    }

    public static void applyContentBottomInset(@NonNull Activity activity, @Nullable View container) {
        if (container == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(container, (view, insets) -> {
            // Combining types takes the larger inset per side, e.g. a 48 px navigation bar with an
            // 800 px keyboard open gives 800 px bottom padding, keeping content above the
            // keyboard.
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.ime());
            view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    public static void applyTopInset(@NonNull Activity activity, @Nullable View topContainer) {
        if (topContainer == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(topContainer, (view, insets) -> {
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            view.setPadding(
                    view.getPaddingLeft(),
                    statusBars.top,
                    view.getPaddingRight(),
                    view.getPaddingBottom());
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private static boolean isDarkThemeActive(@NonNull Activity activity) {
        // This reads the app-wide default, not a night mode set locally on this activity.
        int nightMode = AppCompatDelegate.getDefaultNightMode();
        if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        }
        // Only the follow-system mode consults the device configuration
        if (nightMode != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            // Any other mode, such as MODE_NIGHT_NO or MODE_NIGHT_AUTO_BATTERY, counts as light
            // here even when the device is dark.
            return false;
        }
        // uiMode also carries device-type bits, so the night bits are masked out before comparing.
        int uiMode = activity.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }
}
