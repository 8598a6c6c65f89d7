package ir.torlavia.smssender;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, run by ./start (see README). Robolectric hosts the app in place of a device,
 * and this class does the host's part only: SEND_SMS, READ_PHONE_STATE and the install-time
 * FOREGROUND_SERVICE granted, one active SIM, network up, the stand-in servers running, activities
 * the app starts brought to the front, and a permission prompt closed without a new grant. It
 * launches the manifest's launcher activity (with -Dopen=FILE_OR_URI as an ACTION_VIEW of it),
 * then does the user's steps of -Dtaps, separated by |: a label taps that button, list item or
 * option; "=text" types into the first text field. After each it prints what the screen shows.
 * Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Controllers, not activities: a recreated activity is a new instance under the same controller. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private ShadowActivity.PermissionsRequest answered;
    private int toasts;

    @Test
    public void start() throws Exception {
        Stubs.start();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.FOREGROUND_SERVICE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(List.of(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setDisplayName("SIM 1").buildSubscriptionInfo()));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            launch.setAction(Intent.ACTION_VIEW).setData(open.contains("://")
                    ? Uri.parse(open) : Uri.fromFile(new File(open).getAbsoluteFile()));
        }
        bringToFront(launch);
        settle();
        print("start");
        for (String step : System.getProperty("taps", "").split("\\|")) {
            if (step.isEmpty() || screens.isEmpty()) continue;
            if (!act(step)) System.out.println("(nothing to do \"" + step + "\" on this screen)");
            settle();
            print(step);
        }
    }

    private Activity top() {
        return screens.peek().get();
    }

    private void bringToFront(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Lets the app's threads and main looper run, and plays the system's part meanwhile. */
    private void settle() throws Exception {
        for (int i = 0; i < 20 && !screens.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            Activity top = top();
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                System.out.println("[system] permission prompt closed: " + Arrays.toString(request.requestedPermissions));
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        Arrays.stream(request.requestedPermissions).mapToInt(top::checkSelfPermission).toArray());
            }
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                bringToFront(next);
            } else if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                System.out.println("[system] hands to another app: " + next);
            }
            if (top().isFinishing()) {
                System.out.println("[system] " + screens.pop().get().getClass().getSimpleName() + " closed");
            }
        }
    }

    private boolean act(String step) {
        View root = root();
        if (step.startsWith("=")) {
            View field = find(root, EditText.class, null);
            if (field != null) ((EditText) field).setText(step.substring(1));
            return field != null;
        }
        View target = find(root, TextView.class, step);
        if (target == null) return false;
        if (target.getParent() instanceof AdapterView<?> list) {
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            // A label such as a bottom bar item's is tapped through the view that takes the click.
            while (!target.isClickable() && target.getParent() instanceof View parent) target = parent;
            target.performClick();
        }
        return true;
    }

    /** The dialog on top, else the activity on top. */
    private View root() {
        List<Dialog> dialogs = openDialogs();
        return dialogs.isEmpty() ? top().getWindow().getDecorView()
                : dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
    }

    /** The showing dialogs of the activity on top, oldest first. */
    private List<Dialog> openDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            return dialog.isShowing() && context == top();
        }).toList();
    }

    /** The first shown view of that type, and with that text when text is not null. */
    private static View find(View view, Class<?> type, String text) {
        if (!view.isShown()) return null;
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print(String after) {
        System.out.println("==== after \"" + after + "\": "
                + (screens.isEmpty() ? "the app is closed" : top().getClass().getSimpleName()));
        if (screens.isEmpty()) return;
        StringBuilder out = new StringBuilder();
        texts(top().getWindow().getDecorView(), out);
        for (Dialog dialog : openDialogs()) {
            out.append("  [dialog]\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out);
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof CollapsingToolbarLayout bar && bar.getTitle() != null) {
            out.append("  [title] ").append(bar.getTitle()).append('\n');
        }
        if (view instanceof TextView text && text.getText().length() > 0) {
            out.append(view instanceof EditText ? "  [field] " : view.isClickable() ? "  [button] " : "  ")
                    .append(text.getText()).append('\n');
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
