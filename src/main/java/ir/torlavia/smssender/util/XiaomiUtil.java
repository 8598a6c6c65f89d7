package ir.torlavia.smssender.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import ir.torlavia.smssender.R;

/**
 * MIUI keeps its own permission switches (such as sending SMS and reading the SIMs) beside
 * Android's, in the Security app.
 */
public final class XiaomiUtil {

    private XiaomiUtil() {}

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** MIUI's permission editor for this app. */
    public static Intent getPermissionManagementIntent(Context context) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", context.getPackageName());
        return intent;
    }

    /** Asks for MIUI's permissions; declining closes the activity. */
    public static void showXiaomiPermissionDialog(Activity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.xiaomi_permission_title)
                .setMessage(R.string.xiaomi_permission_message)
                .setCancelable(false)
                .setPositiveButton(R.string.perm_open_miui, (dialog, which) -> {
                    try {
                        activity.startActivity(getPermissionManagementIntent(activity));
                    } catch (Exception e) {
                        Log.e("XiaomiUtil", "Failed to open MIUI settings", e);
                    }
                })
                .setNegativeButton(R.string.disagree_exit, (dialog, which) -> activity.finish())
                .show();
    }
}
