/*
 * Base class for the Robolectric tests. Each test starts in freshInstall, which starts Stubs,
 * turns the network off, clears DataModel and LicenseStore, and then initializes SettingManager.
 * Subclasses call ready to get past the launch gates, build MainActivity through main, and drive
 * the screens with settle, idle, dialog and press. They read results back with text, title and
 * startedClass. The helpers share one application and the main looper, so dialog and press act on
 * whichever dialog Robolectric saw shown last.
 */
package ir.torlavia.smssender;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;

import ir.torlavia.smssender.activities.MainActivity;
import ir.torlavia.smssender.data.DataModel;
import ir.torlavia.smssender.data.LicenseStore;
import ir.torlavia.smssender.data.SettingManager;

/**
 * A fresh install on a Robolectric device with the stand-in servers up. The network starts off,
 * so MainActivity runs no update check unless a test turns it on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    /**
     * Read when the object is built, before freshInstall runs, so that network(true) can put this
     * same object back after network(false) has set null.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    @Before
    public void freshInstall() throws Exception {
        Stubs.start();
        network(false);
        // These live for the process, beyond Robolectric's per-test reset.
        DataModel.clear();
        LicenseStore.clear(app);
        SettingManager.init(app);
    }

    protected void network(boolean up) {
        // A null active network is what makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(up ? network : null);
    }

    /** First launch, privacy and disclaimer accepted; SEND_SMS and the rest granted; one SIM. */
    protected void ready() {
        // All three gate flags are set, so MainActivity opens with no first-launch, privacy or
        // disclaimer dialog.
        SettingManager.setFirstLaunchDone(true);
        SettingManager.setPrivacyAccepted(true);
        SettingManager.setDisclaimerAccepted(true);
        // POST_NOTIFICATIONS is granted here along with the others, so no notification prompt
        // comes up in the tests either.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.POST_NOTIFICATIONS);
        // Exactly one active subscription, with id 1. With no active SIM, MainActivity takes its
        // no-SIM path instead.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo()));
    }

    protected MainActivity main(Intent intent) {
        // setup runs the activity through create, start, resume and visible, so any startup dialog
        // is already showing when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until done holds, for five seconds at most. */
    protected static void settle(BooleanSupplier done) throws InterruptedException {
        // 100 rounds with a 50 ms sleep make the five seconds. If done never holds, the method
        // returns without failing, and the caller's next assertion reports the problem.
        for (int i = 0; i < 100; i++) {
            // Idling before each check runs what background threads posted to the main thread
            // since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing dialog, or null. */
    protected static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none. The cast works only for an AppCompat AlertDialog; any
        // other Dialog type throws ClassCastException.
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    protected static String title(AlertDialog dialog) {
        // alertTitle is the id AppCompat gives the title view inside an AlertDialog.
        return text(dialog.findViewById(androidx.appcompat.R.id.alertTitle));
    }

    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs what the button's handler posted, such as the next gate's dialog, before the
        // caller checks.
        idle();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    protected static String text(Object textView) {
        // Takes Object so that findViewById results of any type can be passed in; a view that is
        // not a TextView throws ClassCastException.
        return ((TextView) textView).getText().toString();
    }

    protected String s(int id, Object... args) {
        return app.getString(id, args);
    }

    protected static String startedClass(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // returns the activity started after it.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    protected File csv(String name, String content) throws Exception {
        // The file goes into the app's own files directory, so the app can open it through a file
        // Uri.
        File file = new File(app.getFilesDir(), name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    /** A phone the account stand-in has not seen in this run. */
    protected static String newPhone() {
        // Seven random digits from 1,000,000 to 9,999,998 follow 0912, giving an 11-digit number
        // such as 09121234567.
        return "0912" + ThreadLocalRandom.current().nextInt(1_000_000, 9_999_999);
    }
}
