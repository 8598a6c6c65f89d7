/*
 * Exercises MainActivity from launch onward. It covers the first-launch, privacy and disclaimer
 * gates, the SEND_SMS permission screen, the bottom bar kept in step with the pager, and the
 * no-SIM path. It also covers CSV files that arrive by view, share or the picker, choices
 * remembered per file, the subscription link and the update check at start. Most tests call ready
 * first, so only the behavior under test is in the way. Gate answers are kept in SettingManager,
 * so a later main call in the same test sees them. Loads finish asynchronously, so tests wait with
 * settle for a dialog, a toast or a DataModel path.
 */
package ir.torlavia.smssender;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import ir.torlavia.smssender.activities.EditActivity;
import ir.torlavia.smssender.activities.MainActivity;
import ir.torlavia.smssender.activities.SubscriptionActivity;
import ir.torlavia.smssender.activities.UpdateRequiredActivity;
import ir.torlavia.smssender.data.DataModel;
import ir.torlavia.smssender.data.HistoryManager;
import ir.torlavia.smssender.data.SettingManager;

public class MainActivityTest extends AppTest {

    @Test
    public void gatesComeInTurnAndAreKept() {
        MainActivity first = main(null);
        assertEquals(s(R.string.first_launch_title), title(dialog()));
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(s(R.string.privacy_policy), title(dialog()));
        // Declining privacy finishes the activity, but the first-launch answer is already stored.
        press(dialog(), BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());

        // The next launch therefore starts at the privacy gate, not at first launch.
        main(null);
        assertEquals(s(R.string.privacy_policy), title(dialog()));
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(s(R.string.disclaimer), title(dialog()));
        press(dialog(), BUTTON_POSITIVE);
        // Once every gate has been accepted, a third launch shows no dialog at all.
        main(null);
        assertNull(dialog());
    }

    @Test
    public void firstLaunchSwitchesToPersian() {
        main(null);
        // The neutral button switches to Persian: the tag goes into setting_prefs under
        // language_v1, and the dialog comes back with its buttons in Persian.
        press(dialog(), BUTTON_NEUTRAL);
        assertEquals("fa-IR", app.getSharedPreferences("setting_prefs", 0).getString("language_v1", null));
        assertEquals("ادامه", dialog().getButton(BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void permissionScreenUntilSmsIsGranted() {
        ready();
        // Only SEND_SMS is taken back after ready granted it, so the permission screen is the one
        // thing under test.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View screen = activity.findViewById(R.id.permission_required_container);
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_content_root).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_perm_miui_extra).getVisibility());

        activity.findViewById(R.id.btn_perm_open_settings).performClick();
        // Open settings sends the user to this app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.btn_perm_request_again).performClick();
        // Ask again requests SEND_SMS as the first permission in its array.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant alone changes nothing: pausing and resuming is what hides the screen, so the
        // check runs on resume.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        controller.pause().resume();
        assertEquals(View.GONE, screen.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content_root).getVisibility());
    }

    @Test
    public void bottomBarAndPagerStayInStep() {
        ready();
        MainActivity activity = main(null);
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        CollapsingToolbarLayout bar = activity.findViewById(R.id.collapsing_toolbar);
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_header_image)).getDrawable());

        nav.setSelectedItemId(R.id.nav_settings);
        // Idling for a second lets the pager's page change and its callbacks finish before its
        // state is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Settings is page 1 and home is page 0. Changing either the bar or the pager moves the
        // other one and the toolbar title.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(s(R.string.title_settings), bar.getTitle().toString());

        pager.setCurrentItem(0, false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.id.nav_home, nav.getSelectedItemId());
        assertEquals(s(R.string.title_home), bar.getTitle().toString());
    }

    @Test
    public void noSimClosesTheAppOrAsksXiaomiForPermissions() {
        ready();
        // A null subscription list means no active SIM.
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfoList(null);
        MainActivity activity = main(null);
        assertEquals(s(R.string.no_sim_found_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Robolectric resets ShadowBuild between tests. With the same no-SIM state, a Xiaomi
        // device keeps the activity open and asks for MIUI's permissions instead.
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity xiaomi = main(null);
        assertFalse(xiaomi.isFinishing());
        assertEquals(s(R.string.xiaomi_permission_title), title(dialog()));
    }

    @Test
    public void viewedCsvLoadsThenAsksForTheNumberColumn() throws Exception {
        ready();
        File file = csv("contacts.csv", "name,phone\nAli,09120000001\n");
        MainActivity activity = main(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        settle(() -> dialog() != null);
        assertEquals(s(R.string.load_success), ShadowToast.getTextOfLatestToast());
        // The name and phone columns give two items to pick the number column from.
        assertEquals(2, dialog().getListView().getCount());

        // Picking position 1 chooses phone; a null view is passed for the clicked item.
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        // The choice is stored in HistoryManager under the file's path, and EditActivity is
        // started next.
        assertEquals("phone", HistoryManager.getItem(app, file.getPath()).numberColumn);
        assertEquals(s(R.string.file_status, "contacts.csv", 1, "phone"), text(activity, R.id.tv_file_status));
        assertEquals(EditActivity.class.getName(), startedClass(activity));
    }

    private Uri content(String name, String csv) {
        Uri uri = Uri.parse("content://downloads/" + name);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    @Test
    public void sharedOrPickedCsvIsCopiedAndLoaded() throws Exception {
        ready();
        // 2001 data rows follow the header, one more than the 2000 named in the error.
        Uri big = content("big.csv", "phone\n" + "09120000001\n".repeat(2001));
        MainActivity activity = main(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, big));
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(s(R.string.load_failed, s(R.string.file_too_much_row, 2000)), ShadowToast.getTextOfLatestToast());
        // Shared content is copied into the cache directory under its name before it is loaded,
        // and the copy stays there even when the load fails.
        assertTrue(new File(app.getCacheDir(), "big.csv").exists());

        activity.findViewById(R.id.btn_open_file).performClick();
        // The button starts ACTION_GET_CONTENT for a result, and receiveResult hands back the
        // small file's Uri as the user's choice.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(content("small.csv", "phone\n0912\n")));
        settle(() -> dialog() != null);
        assertEquals(new File(app.getCacheDir(), "small.csv").getPath(), DataModel.getPath());
        // The only column, phone, makes a one-item column dialog.
        assertEquals(1, dialog().getListView().getCount());
    }

    @Test
    public void csvSentWhileAGateIsOpenLoadsOnceItIsAccepted() throws Exception {
        ready();
        // Leaving the disclaimer unaccepted keeps its dialog up while the view intent arrives
        // through onNewIntent.
        SettingManager.setDisclaimerAccepted(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        File file = csv("late.csv", "phone\n0912\n");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        // Accepting the disclaimer must then start the load that was held back.
        press(dialog(), BUTTON_POSITIVE);
        settle(() -> DataModel.getPath() != null);
        assertEquals(file.getPath(), DataModel.getPath());
    }

    @Test
    public void loadThatEndsAfterTheScreenIsGoneShowsNothing() throws Exception {
        ready();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(csv("gone.csv", "phone\n0912\n")));
        // The activity is created and destroyed while this thread holds DataModel's class monitor,
        // so any part of the load that needs that monitor can run only after destroy.
        synchronized (DataModel.class) {
            Robolectric.buildActivity(MainActivity.class, view).setup().pause().stop().destroy();
        }
        // Waits up to five seconds for something to be posted to the main looper, then runs it. A
        // screen that is already destroyed must show neither a toast nor a dialog.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(50);
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertNull(dialog());
    }

    @Test
    public void knownFileGetsItsChoicesBackUntilItChanges() throws Exception {
        ready();
        File file = csv("known.csv", "name,phone\nAli,09120000001\n");
        DataModel.load(file.getPath());
        // Records the file's choices together with its current signature, then clears DataModel so
        // the launch has to restore them from history.
        HistoryManager.addHistory(app, file.getPath(), "Hi {name}", 7, "phone", DataModel.getSignature());
        DataModel.clear();

        main(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        // Two toasts are expected. The last one is unknown_sim, since the stored SIM 7 is not the
        // single active subscription, which has id 1.
        settle(() -> DataModel.getPath() != null && ShadowToast.shownToastCount() == 2);
        assertEquals("phone", DataModel.getNumberColumn());
        assertEquals("Hi {name}", DataModel.getTemplate());
        assertEquals(s(R.string.unknown_sim), ShadowToast.getTextOfLatestToast());
        assertNull(dialog());

        // New content means the remembered choices no longer apply, so the column dialog comes
        // back.
        Files.writeString(file.toPath(), "name,phone\nSara,09120000002\n");
        main(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        settle(() -> dialog() != null);
        assertEquals(s(R.string.select_number_column_dialog_title), title(dialog()));
    }

    @Test
    public void subscriptionLinkOpensTheSubscriptionPage() {
        ready();
        // ready accepted every gate, so the link is handled at launch with nothing in the way.
        MainActivity activity = main(new Intent(Intent.ACTION_VIEW, Uri.parse("torlavia://subscription")));
        assertEquals(SubscriptionActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void updateCheckAtStartOffersOrForcesTheUpdate() throws Exception {
        ready();
        // The network is on so the check at start runs; it reads Stubs.RELEASES, keyed by package
        // name.
        network(true);
        Files.writeString(Stubs.RELEASES, "{\"ir.torlavia.smssender\": {\"latest_version\": \"1.6.0\","
                + " \"latest_version_code\": 160, \"min_version_code\": 120}}");
        main(null);
        settle(() -> dialog() != null);
        // Without force_update, the check offers the update in a dialog.
        assertEquals(s(R.string.update_available_title), title(dialog()));

        // With force_update true, the check sends the app to UpdateRequiredActivity instead of a
        // dialog.
        Files.writeString(Stubs.RELEASES, "{\"ir.torlavia.smssender\": {\"latest_version_code\": 160, \"force_update\": true}}");
        MainActivity forced = main(null);
        // peekNextStartedActivity waits without taking the intent off the queue, so startedClass
        // can still read it.
        settle(() -> shadowOf(forced).peekNextStartedActivity() != null);
        assertEquals(UpdateRequiredActivity.class.getName(), startedClass(forced));
    }
}
