/*
 * Drives the app's screens under Robolectric and checks what they show and store. Each test loads
 * data, saves a session or builds an update record through the data helpers, starts an activity,
 * and clicks its views. It then asserts text, visibility, the next started intent, or the stored
 * setting. Assertions compare against formatted strings from the s helper, so they hold in any
 * language the resources provide.
 */
package ir.torlavia.smssender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.torlavia.smssender.activities.EditActivity;
import ir.torlavia.smssender.activities.LoginActivity;
import ir.torlavia.smssender.activities.MainActivity;
import ir.torlavia.smssender.activities.SubscriptionActivity;
import ir.torlavia.smssender.activities.UpdateRequiredActivity;
import ir.torlavia.smssender.data.DataModel;
import ir.torlavia.smssender.data.HistoryManager;
import ir.torlavia.smssender.data.LicenseStore;
import ir.torlavia.smssender.data.SettingManager;
import ir.torlavia.smssender.data.UpdateInfo;
import ir.torlavia.smssender.util.UpdateManager;

public class ScreensTest extends AppTest {

    @Test
    public void editorSavesTheTemplateToHistory() throws Exception {
        // The data and template are loaded before the editor starts, so it opens showing them.
        File file = csv("list.csv", "name,phone\nAli,09120000001\n");
        DataModel.load(file.getPath());
        DataModel.setTemplate("Hi");
        EditActivity editor = Robolectric.buildActivity(EditActivity.class).setup().get();
        assertEquals("Hi", text(editor, R.id.et_template));
        // The column titles appear joined by ", " in their file order.
        assertEquals(s(R.string.editor_columns, "name, phone"), text(editor, R.id.tv_columns));

        ((EditText) editor.findViewById(R.id.et_template)).setText("Hello {name}");
        // Saving stores the edited template in the history entry keyed by the loaded file's path,
        // then closes the editor.
        editor.findViewById(R.id.btn_save_template).performClick();
        assertEquals("Hello {name}", HistoryManager.getItem(app, file.getPath()).template);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void settingsAreKeptAndApplied() {
        ready();
        MainActivity activity = main(null);
        ((ViewPager2) activity.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        idle();
        activity.findViewById(R.id.sw_auto_editor).performClick();
        assertFalse(SettingManager.autoEnterEditor());
        activity.findViewById(R.id.btn_subscription).performClick();
        assertEquals(SubscriptionActivity.class.getName(), startedClass(activity));
        // Choosing English stores the tag en-US.
        activity.findViewById(R.id.rb_lang_en).performClick();
        assertEquals("en-US", SettingManager.getLanguage());
        activity.findViewById(R.id.rb_night_dark).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, SettingManager.getDarkMode());
        // Choosing dark mode both stores it and applies it as the process-wide default night mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static, so it is put back here to keep it from carrying into
        // later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void updateScreenShowsTheReleaseAndHoldsBackWhenMandatory() {
        // Only a Bazaar link is given and the Myket link is null, so only the Bazaar button should
        // show.
        UpdateInfo info = new UpdateInfo("1.6.0", 160, "1.5.1", 151, false, null,
                "Faster", "", 2048, "", "https://bazaar.example/app", null);
        UpdateRequiredActivity screen = Robolectric.buildActivity(UpdateRequiredActivity.class,
                new Intent(app, UpdateRequiredActivity.class).putExtra("extra_update_info", info)).setup().get();
        // The size of 2048 bytes is shown as 2048 / 1024 = "2.0 KB".
        assertEquals(s(R.string.update_version, "1.6.0", "2.0 KB"), text(screen, R.id.tv_update_version));
        assertEquals("Faster", text(screen, R.id.tv_update_changelog));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_update_bazaar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_update_myket).getVisibility());

        screen.findViewById(R.id.btn_update_download).performClick();
        // The general download button opens the website download page as a URI.
        assertEquals(UpdateManager.WEBSITE_DOWNLOAD_PAGE, shadowOf(screen).getNextStartedActivity().getDataString());
        // The screen registers an enabled back callback, and pressing back through it finishes the
        // screen.
        assertTrue(screen.getOnBackPressedDispatcher().hasEnabledCallbacks());
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void subscriptionPageLogsInAndRefreshes() throws Exception {
        // Before any network answer, the page shows the saved phone, the free plan and all 50 free
        // messages.
        LicenseStore.saveSession(app, "09120000001", "stale-token", "");
        SubscriptionActivity page = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        assertEquals(s(R.string.account_phone, "09120000001"), text(page, R.id.tv_account));
        assertEquals(s(R.string.plan_free), text(page, R.id.tv_plan));
        assertEquals(s(R.string.free_left, 50), text(page, R.id.tv_free_left));
        // The account stand-in refuses every refresh, which logs the account out.
        settle(() -> text(page, R.id.tv_account).equals(s(R.string.not_logged_in)));
        assertEquals(s(R.string.not_logged_in), text(page, R.id.tv_account));

        // Login is started for a result, so the page can react once it returns.
        page.findViewById(R.id.btn_login).performClick();
        Intent login = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LicenseStore.saveSession(app, "09120000002", "new-token", "");
        // Delivers RESULT_OK after a new session has been saved. The page refreshes again, is
        // refused again, and ends with no token.
        shadowOf(page).receiveResult(login, android.app.Activity.RESULT_OK, null);
        settle(() -> LicenseStore.token(app) == null);
        assertNull(LicenseStore.token(app));
    }
}
