/*
 * Runs the main screen: the saved language is applied to the base context, then onCreate chains a
 * first-launch language dialog and privacy and disclaimer dialogs, each continuing from its button
 * callback, before checking permissions. SEND_SMS is the one hard requirement; without it a
 * permission-required panel replaces the main content until a later re-check passes. Once it is
 * granted, initApp builds a two-page ViewPager2 synced with the bottom navigation, checks for SIM
 * subscriptions and loads any file handed in by an intent. Loading parses on a worker thread into
 * DataModel, which onDestroy clears, then restores per-file settings from history or asks for the
 * number column.
 */
package ir.torlavia.smssender.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ir.torlavia.smssender.BuildConfig;
import ir.torlavia.smssender.R;
import ir.torlavia.smssender.data.DataModel;
import ir.torlavia.smssender.data.HistoryManager;
import ir.torlavia.smssender.data.LicenseRefresher;
import ir.torlavia.smssender.data.SettingManager;
import ir.torlavia.smssender.data.UpdateInfo;
import ir.torlavia.smssender.exception.DataLoadFailed;
import ir.torlavia.smssender.fragments.HomeFrag;
import ir.torlavia.smssender.fragments.SettingFrag;
import ir.torlavia.smssender.services.SMSSender;
import ir.torlavia.smssender.util.FileUtil;
import ir.torlavia.smssender.util.LocaleUtils;
import ir.torlavia.smssender.util.MarkwonFactory;
import ir.torlavia.smssender.util.ToastUtil;
import ir.torlavia.smssender.util.UpdateManager;
import ir.torlavia.smssender.util.WindowInsetsHelper;
import ir.torlavia.smssender.util.XiaomiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements HomeFrag.DataLoader so the home page can hand a file path to loadData; the worker
 * thread that loadData starts posts its outcome back with runOnUiThread.
 */
public class MainActivity extends AppCompatActivity implements HomeFrag.DataLoader {
    private static final String TAG = "MainActivity";
    /**
     * Read directly in attachBaseContext, which the platform calls before onCreate and so before
     * SettingManager.init; "auto" is the fallback when no language was saved.
     */
    private static final String PREF_NAME = "setting_prefs";
    private static final String KEY_LANGUAGE = "language_v1";
    /**
     * One request code serves both the non-critical batch and the SEND_SMS re-request from the
     * permission panel; onRequestPermissionsResult tells them apart only by re-checking SEND_SMS.
     */
    private static final int REQUEST_PERMISSION = 200;

    /**
     * Set once initApp has built the pager; later grant paths then only swap panel visibility
     * instead of re-creating the adapter and re-registering listeners, and onNewIntent handles
     * shared intents only after this is true.
     */
    private boolean mainUiInitialized = false;
    private boolean smsPermissionGranted = false;

    private ImageView ivHeaderImage;
    private BottomNavigationView nMenu;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private LinearProgressIndicator indicator;

    private ViewPager2 viewPager;

    /**
     * Filled by requestNonCriticalPermissions with only the permissions not yet granted.
     */
    private List<String> permissionsToRequest;
    private LinearLayout mainContentRoot;
    private NestedScrollView permRequiredContainer;

    /**
     * Builds the pager and the two-way link with the bottom navigation: a page change selects the
     * matching menu item, and a menu tap scrolls to the matching page. It needs nMenu,
     * mCollapsingToolbarLayout and ivHeaderImage already bound by checkPermissionsAndInit, or the
     * calls below throw NullPointerException.
     */
    public void initFragment() {
        viewPager = findViewById(R.id.view_pager);
        viewPager.setUserInputEnabled(true);
        FragmentStateAdapter adapter = new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int position) {
                // Any position other than 0 yields SettingFrag, which with an item count of 2
                // means position 1.
                return position == 0 ? new HomeFrag() : new SettingFrag();
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        };
        viewPager.setAdapter(adapter);
        mCollapsingToolbarLayout.setTitle(getString(R.string.title_home));

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Per-callback flag: the first call that reaches this callback sets the title and
            // header directly, with no fade.
            boolean initiated = false;

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                String title = getString(position == 0 ? R.string.title_home : R.string.title_settings);

                int menuItemId = position == 0 ? R.id.nav_home : R.id.nav_settings;

                if (!initiated) {
                    // اولین بار
                    mCollapsingToolbarLayout.setTitle(title);
                    ivHeaderImage.setImageResource(R.drawable.torlavia_logo);
                    initiated = true;
                } else {
                    // انیمیشن عنوان
                    mCollapsingToolbarLayout.animate().alpha(0.1F).setDuration(120).withEndAction(() -> {
                        mCollapsingToolbarLayout.setTitle(title);
                        mCollapsingToolbarLayout.animate().alpha(1).setDuration(120).start();
                    }).start();

                    // انیمیشن تصویر هدر
                    ivHeaderImage.animate().alpha(0.1F).setDuration(120).withEndAction(() -> {
                        ivHeaderImage.setImageResource(R.drawable.torlavia_logo);
                        ivHeaderImage.animate().alpha(1).setDuration(120).start();
                    }).start();
                }

                // Keeps the menu in step when the page changes by swipe; the menu listener below
                // then asks for the page already shown.
                nMenu.setSelectedItemId(menuItemId);
            }
        });

        nMenu.setOnItemSelectedListener(item -> {
            // Maps nav_home to page 0 and every other item to page 1 with a smooth scroll;
            // returning true marks the tapped item as selected.
            viewPager.setCurrentItem(item.getItemId() == R.id.nav_home ? 0 : 1, true);
            return true;
        });
    }

    /**
     * Returns null when the pager has not yet created the fragment for the current position;
     * callers test the result with instanceof, which also filters out null.
     */
    private Fragment getCurrentFragment() {
        int currentItem = viewPager.getCurrentItem();
        // ViewPager2 tags its fragments as "f" + position
        return getSupportFragmentManager().findFragmentByTag("f" + currentItem);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Only acts while the permission panel is showing, which covers a return from the system
        // settings screens opened by the panel's buttons; a grant made there moves straight on to
        // the main UI.
        if (permRequiredContainer != null && permRequiredContainer.getVisibility() == View.VISIBLE) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                    == PackageManager.PERMISSION_GRANTED) {
                smsPermissionGranted = true;
                proceedToMainOrShowError();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: reset DataModel");
        // DataModel is reached through static calls and outlives this instance, so it is reset
        // here; this also runs on recreate(), for example after the first-launch language switch,
        // discarding any loaded file.
        DataModel.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // Reads the live SEND_SMS state rather than grantResults because this also answers the
            // non-critical request, whose arrays do not contain SEND_SMS; denying only those
            // permissions still proceeds here.
            boolean smsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
            smsPermissionGranted = smsGranted;
            if (smsGranted) {
                Log.i(TAG, "SMS permission granted.");
                proceedToMainOrShowError();
                return;
            }
            Log.w(TAG, "SMS permission still denied.");
            showPermissionRequired();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent() keeps returning the intent that first launched the activity,
        // and checkShare would read the old one. Before the main UI is up, initApp reads it later.
        setIntent(intent); // Update the current intent to the new one

        Log.i(TAG, "onNewIntent: checkShare");
        if (mainUiInitialized) checkShare();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here makes every resource lookup, including layout inflation
        // in onCreate, use the saved language from the start.
        super.attachBaseContext(applyLocaleToContext(newBase));
    }

    private Context applyLocaleToContext(@NonNull Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String tag = sp.getString(KEY_LANGUAGE, "auto");
        Locale locale = resolveLocale(tag);
        // Also changes the process-wide default locale, which later Locale.getDefault calls and
        // default formatting pick up.
        Locale.setDefault(locale);
        // Copies the current configuration so only the new context gets the locale; the passed-in
        // context keeps its own configuration.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * Matches tags case-insensitively, so "FA-ir" maps to fa_IR; "auto" and any other tag fall
     * back to whatever Locale.getDefault returns at that moment.
     */
    private static Locale resolveLocale(String tag) {
        if ("fa-IR".equalsIgnoreCase(tag)) {
            return new Locale("fa", "IR");
        }
        if ("en-US".equalsIgnoreCase(tag)) {
            return Locale.US;
        }
        return Locale.getDefault();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        // SettingManager must be initialized before any of its getters below; the night mode is
        // set before setContentView so the layout inflates with the chosen theme.
        SettingManager.init(this);
        AppCompatDelegate.setDefaultNightMode(SettingManager.getDarkMode());

        LocaleUtils.applyLocale();
        WindowInsetsHelper.applyEdgeToEdge(this);

        setContentView(R.layout.activity_main);

        // Runs on every launch, independent of the gate dialogs below, so an update prompt can
        // appear over them.
        checkForUpdatesInBackground();

        LicenseRefresher.refreshIfNeededAsync(this);

        // Each gate shows a dialog and returns; the dialog's button then continues the chain, so
        // checkPermissionsAndInit is reached only after all three are accepted in order.
        if (!SettingManager.isFirstLaunchDone()) {
            showFirstLaunchLanguageDialog();
            return;
        }

        if (!SettingManager.isPrivacyAccepted()) {
            showPrivacyDialog();
            return;
        }

        if (!SettingManager.isDisclaimerAccepted()) {
            showDisclaimerDialog();
            return;
        }

        checkPermissionsAndInit();
    }

    private boolean skipFirstLaunchDialog = false;

    private void showFirstLaunchLanguageDialog() {
        // When LocaleUtils.isPersianLocale() is true the switch button offers "en-US", otherwise
        // "fa-IR", so it always points to the other of the two supported tags.
        boolean persian = LocaleUtils.isPersianLocale();
        final int switchResId = persian
                ? R.string.first_launch_switch_to_english
                : R.string.first_launch_switch_to_persian;
        final String switchTag = persian
                ? "en-US"
                : "fa-IR";

        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.first_launch_title))
                .setMessage(getString(R.string.first_launch_desc))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.first_launch_continue), (dialog, which) -> {
                    // Only Continue marks the first launch done; the language switch below does
                    // not, so after recreate() onCreate shows this dialog again in the new
                    // language.
                    SettingManager.setFirstLaunchDone(true);
                    skipFirstLaunchDialog = true;
                    proceedAfterFirstLaunch();
                })
                .setNeutralButton(getString(switchResId), (dialog, which) -> {
                    skipFirstLaunchDialog = true;
                    LocaleUtils.setLocale(switchTag);
                    recreate();
                })
                .show();
    }

    /**
     * Same remaining gates as onCreate, resumed from the Continue button without a recreate.
     */
    private void proceedAfterFirstLaunch() {
        if (!SettingManager.isPrivacyAccepted()) {
            showPrivacyDialog();
            return;
        }
        if (!SettingManager.isDisclaimerAccepted()) {
            showDisclaimerDialog();
            return;
        }
        checkPermissionsAndInit();
    }

    private void checkForUpdatesInBackground() {
        // With no network the check is skipped and the last-check time is not updated; failures
        // reported to onError are dropped the same way.
        if (!UpdateManager.isNetworkAvailable(this)) return;
        UpdateManager.checkForUpdates(new UpdateManager.Callback() {
            @Override
            public void onResult(UpdateInfo info) {
                // Stored on every result, even a null one, before deciding what to show.
                SettingManager.setLastUpdateCheck(System.currentTimeMillis());
                if (info != null) {
                    SettingManager.setUpdateInfo(info);
                    // A mandatory update wins over the optional dialog: it opens
                    // UpdateRequiredActivity with the info as an extra and the outdated check is
                    // skipped; both paths post their UI work through runOnUiThread.
                    if (info.isMandatory(BuildConfig.VERSION_CODE)) {
                        runOnUiThread(() -> {
                            Intent intent = new Intent(MainActivity.this, UpdateRequiredActivity.class);
                            intent.putExtra("extra_update_info", info);
                            startActivity(intent);
                        });
                    } else if (info.isOutdated(BuildConfig.VERSION_CODE)) {
                        runOnUiThread(() -> showUpdateAvailableDialog(info));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    private void showUpdateAvailableDialog(UpdateInfo info) {
        // The dialog is posted from the update callback and may arrive after the activity is
        // finishing or destroyed, so nothing is shown then.
        if (isFinishing() || isDestroyed()) return;
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.update_available_title)
                .setMessage(getString(R.string.update_optional_message,
                        info.latestVersion, BuildConfig.VERSION_NAME))
                .setPositiveButton(R.string.update_now, (dialog, which) -> {
                    Intent intent = new Intent(this, UpdateRequiredActivity.class);
                    intent.putExtra("extra_update_info", info);
                    startActivity(intent);
                })
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    private void showPrivacyDialog() {
        // Accepting privacy goes on to the disclaimer unless that was already accepted, in which
        // case permissions are checked at once.
        showLawDialog(getString(R.string.privacy_policy), R.raw.privacy, () -> {
            SettingManager.setPrivacyAccepted(true);
            if (!SettingManager.isDisclaimerAccepted()) {
                showDisclaimerDialog();
            } else {
                checkPermissionsAndInit();
            }
        });
    }

    private void showDisclaimerDialog() {
        showLawDialog(getString(R.string.disclaimer), R.raw.disclaimer, () -> {
            SettingManager.setDisclaimerAccepted(true);
            checkPermissionsAndInit();
        });
    }

    /**
     * Shared by both legal dialogs: renders a raw markdown resource in a scrolling TextView; since
     * the dialog cannot be cancelled, the user must agree, which runs onAgree, or disagree, which
     * finishes the activity.
     */
    private void showLawDialog(String title, int rawResId, Runnable onAgree) {
        NestedScrollView scrollView = new NestedScrollView(this);
        TextView tv = new TextView(this);
        // 16 dp converted to pixels: at density 2.0 this is 32 px on the sides and bottom and 16
        // px on top.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad / 2, pad, pad);
        tv.setTextAppearance(R.style.TextAppearance_Material3_BodySmall);
        tv.setLineSpacing(0, 1.2f);
        scrollView.addView(tv);

        String content = FileUtil.loadFromRaw(this, rawResId);
        MarkwonFactory.create(this).setMarkdown(tv, content);

        new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setView(scrollView)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.read_and_agree), (dialog, which) -> onAgree.run())
                .setNegativeButton(getString(R.string.disagree_exit), (dialog, which) -> finish())
                .show();
    }

    /**
     * Views are bound here rather than in onCreate because this is the first point every gate has
     * passed; the panel buttons are wired even when permission is granted, so the panel works if
     * shown later.
     */
    private void checkPermissionsAndInit() {
        nMenu = findViewById(R.id.bottom_navigation);
        mCollapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        indicator = findViewById(R.id.progress);
        ivHeaderImage = findViewById(R.id.iv_header_image);
        viewPager = findViewById(R.id.view_pager);
        mainContentRoot = findViewById(R.id.main_content_root);
        permRequiredContainer = findViewById(R.id.permission_required_container);
        wirePermissionRequiredButtons();

        smsPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED;

        // SEND_SMS is the only blocking permission; without it the panel is shown and nothing else
        // is requested until the user acts.
        if (!smsPermissionGranted) {
            Log.w(TAG, "SMS permission not granted — showing permission required screen");
            showPermissionRequired();
            return;
        }

        requestNonCriticalPermissions();
    }

    private void requestNonCriticalPermissions() {
        List<String> requesting = new ArrayList<>();
        requesting.add(Manifest.permission.READ_PHONE_STATE);
        // FOREGROUND_SERVICE is added only from API 28 and POST_NOTIFICATIONS only from API 33,
        // the levels where these permissions exist; READ_PHONE_STATE is always considered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            requesting.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requesting.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        permissionsToRequest = new ArrayList<>();
        for (String perm : requesting) {
            // Filters out granted ones; for example on API 33 with only notifications denied, the
            // request holds just POST_NOTIFICATIONS.
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(perm);
            }
        }

        // The answer arrives in onRequestPermissionsResult, which continues the flow; with nothing
        // to ask, the main UI is entered directly.
        if (!permissionsToRequest.isEmpty()) {
            Log.i(TAG, "Requesting non-critical permissions");
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), REQUEST_PERMISSION);
            return;
        }

        proceedToMainOrShowError();
    }

    private void proceedToMainOrShowError() {
        // Already built: only hide the panel, show the content and restore the home title, which
        // the panel had replaced with the permission title.
        if (mainUiInitialized) {
            if (permRequiredContainer != null) {
                permRequiredContainer.setVisibility(View.GONE);
            }
            if (mainContentRoot != null) {
                mainContentRoot.setVisibility(View.VISIBLE);
            }
            if (mCollapsingToolbarLayout != null) {
                mCollapsingToolbarLayout.setTitle(getString(R.string.title_home));
            }
            return;
        }
        initApp();
    }

    private void showPermissionRequired() {
        // Can run before checkPermissionsAndInit has bound the views, so the panel and content are
        // looked up here on first use.
        if (permRequiredContainer == null) {
            permRequiredContainer = findViewById(R.id.permission_required_container);
            mainContentRoot = findViewById(R.id.main_content_root);
            wirePermissionRequiredButtons();
        }

        permRequiredContainer.setVisibility(View.VISIBLE);
        if (mainContentRoot != null) {
            // INVISIBLE hides the content but keeps its space in the layout.
            mainContentRoot.setVisibility(View.INVISIBLE);
        }
        if (mCollapsingToolbarLayout != null) {
            mCollapsingToolbarLayout.setTitle(getString(R.string.perm_required_title));
            mCollapsingToolbarLayout.setTitleEnabled(true);
        }
    }

    private void wirePermissionRequiredButtons() {
        if (permRequiredContainer == null) return;

        View btnOpenSettings = permRequiredContainer.findViewById(R.id.btn_perm_open_settings);
        View btnRequestAgain = permRequiredContainer.findViewById(R.id.btn_perm_request_again);
        View btnMiui = permRequiredContainer.findViewById(R.id.btn_perm_miui_extra);
        View btnRestricted = permRequiredContainer.findViewById(R.id.btn_perm_restricted_settings);

        btnOpenSettings.setOnClickListener(v -> openAppDetailsSettings());
        btnRestricted.setOnClickListener(v -> openRestrictedSettings());

        // The extra button appears only when XiaomiUtil.isXiaomi() is true; a failure to start
        // that settings screen is logged instead of crashing.
        if (XiaomiUtil.isXiaomi()) {
            btnMiui.setVisibility(View.VISIBLE);
            btnMiui.setOnClickListener(v -> {
                try {
                    startActivity(XiaomiUtil.getPermissionManagementIntent(this));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to open MIUI settings", e);
                }
            });
        } else {
            btnMiui.setVisibility(View.GONE);
        }

        // Re-checks first because the user may have granted SEND_SMS elsewhere; otherwise it shows
        // a toast and asks again with the shared request code, whose answer goes through
        // onRequestPermissionsResult.
        btnRequestAgain.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                    == PackageManager.PERMISSION_GRANTED) {
                smsPermissionGranted = true;
                proceedToMainOrShowError();
                return;
            }
            ToastUtil.show(this, getString(R.string.permission_denied_exit));
            requestPermissions(new String[]{Manifest.permission.SEND_SMS}, REQUEST_PERMISSION);
        });
    }

    private void openAppDetailsSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Targets this app's own details page through a package URI; a missing settings
            // activity is only logged.
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open app details", e);
        }
    }

    private void openRestrictedSettings() {
        try {
            // This action does not resolve on every device, so resolveActivity is checked first;
            // when it does not resolve or starting it throws, the app details page opens instead.
            Intent intent = new Intent("android.settings.MANAGE_RESTRICTED_SETTINGS");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to open restricted settings via MANAGE_RESTRICTED_SETTINGS", e);
        }
        openAppDetailsSettings();
    }

    private void checkShare() {
        // Reads the current intent, which onNewIntent replaces; VIEW supplies the URI in its data
        // and SEND in EXTRA_STREAM, while any other action leaves it null so nothing happens.
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri dataUri = null;

        // 1. Check if it's a direct VIEW intent (e.g., from another file manager)
        if (Intent.ACTION_VIEW.equals(action)) {
            dataUri = intent.getData();
        }
        // 2. Check if it's a SEND intent (e.g., from the Share menu)
        else if (Intent.ACTION_SEND.equals(action)) {
            dataUri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri.class);
        }

        // A URI with the app's own scheme and the subscription host opens SubscriptionActivity
        // instead of being loaded as a file.
        if (dataUri != null && "torlavia".equals(dataUri.getScheme()) && "subscription".equals(dataUri.getHost())) {
            Log.i(TAG, "subscription return: " + dataUri);
            startActivity(new Intent(this, SubscriptionActivity.class));
            return;
        }
        if (dataUri != null) {
            Log.i(TAG, "load outside link: " + dataUri);
            // Any other URI is turned into a file path and parsed by loadData.
            loadData(FileUtil.getFilePathFromContentUri(this, dataUri));
        }
    }

    private void initApp() {
        initFragment();
        // Set right after the pager exists, so later grant paths only toggle visibility even if
        // the SIM check below returns early.
        mainUiInitialized = true;

        if (permRequiredContainer != null) {
            permRequiredContainer.setVisibility(View.GONE);
        }
        if (mainContentRoot != null) {
            mainContentRoot.setVisibility(View.VISIBLE);
        }
        if (mCollapsingToolbarLayout != null) {
            mCollapsingToolbarLayout.setTitle(getString(R.string.title_home));
        }

        // No SIM subscription means nothing can be sent: when XiaomiUtil.isXiaomi() is true a
        // permission dialog is shown and the shared intent is left unhandled; otherwise a toast is
        // shown and the activity finishes.
        if (SMSSender.getSubs(this).isEmpty()) {
            if (XiaomiUtil.isXiaomi()) {
                Log.d(TAG, "xiaomi: check perm");
                XiaomiUtil.showXiaomiPermissionDialog(this);
                return;
            } else {
                ToastUtil.show(this, getString(R.string.no_sim_found_exit));
                finish();
                return;
            }
        }

        // Shared-file handling runs last, only after the UI is built and a SIM was found.
        checkShare();
    }

    /**
     * Parsing runs on a background thread while the progress bar shows. The outcome is posted back
     * to the UI thread, and dropped if the activity is finishing or destroyed by then.
     */
    @Override
    public void loadData(final String path) {
        Log.d(TAG, "Start loading path: " + path);
        if (!indicator.isShown()) indicator.show();

        new Thread(() -> {
            String text;
            boolean success = false;
            try {
                // On success the message stays null; failures become text here, on the worker, so
                // only the finished string is posted to the UI thread.
                DataModel.load(path);
                success = true;
                text = null;
            } catch (DataLoadFailed e) {
                // Some error strings take an argument: unknown_error gets the cause's message,
                // file_too_large the formatted MAX_FILE_SIZE and file_too_much_row the MAX_ROWS
                // count; all others are used as they are.
                if (e.res_id == R.string.unknown_error)
                    text = getString(e.res_id, e.getCause().getMessage());
                else if (e.res_id == R.string.file_too_large)
                    text = getString(e.res_id, FileUtil.getFormatSize(DataModel.MAX_FILE_SIZE));
                else if (e.res_id == R.string.file_too_much_row)
                    text = getString(e.res_id, DataModel.MAX_ROWS);
                else text = getString(e.res_id);
            } catch (Exception e) {
                // Any other exception passes on its raw message, which may be null.
                text = e.getMessage();
            }

            // Copied into effectively final locals so the UI-thread lambda can capture them.
            String finalText = text;
            boolean finalSuccess = success;
            runOnUiThread(() -> afterDataLoaded(finalSuccess, finalText));
        }).start();
    }

    private void afterDataLoaded(boolean success, String errorText) {
        if (isFinishing() || isDestroyed()) return;
        if (indicator.isShown()) indicator.hide();

        if (!success) {
            Log.e(TAG, "Data load failed: " + errorText);
            ToastUtil.show(this, getString(R.string.load_failed, errorText));
            return;
        }

        String path = DataModel.getPath();
        ToastUtil.show(this, getString(R.string.load_success));
        String sig = DataModel.getSignature();
        Log.i(TAG, "Data loaded successfully: " + path + " sig: " + sig);

        // History is looked up by the loaded path, and its saved number column, template and SIM
        // are applied only when the stored signature equals the new one; a different signature
        // leaves that history unused.
        HistoryManager.HistoryItem item = HistoryManager.getItem(this, path);
        if (item != null) {
            Log.i(TAG, "Found history: " + item.path + " sig: " + item.signature);
            if (sig.equals(item.signature)) {
                DataModel.setNumberColumn(item.numberColumn);
                DataModel.setTemplate(item.template);
                // A saved SIM that no longer exists is not applied and a toast warns the user,
                // while the column and template are still restored.
                if (SMSSender.getSubBySubscriptionId(this, item.subId) == null) {
                    ToastUtil.show(this, getString(R.string.unknown_sim));
                } else {
                    DataModel.setSubId(item.subId);
                }
            }
        }

        String[] columns = DataModel.getTitles();

        // A number column already set, for example from history, skips the prompt: history is
        // saved again and the home page refreshed if it is the current page.
        if (!TextUtils.isEmpty(DataModel.getNumberColumn())) {
            Log.i(TAG, "Use existing history");
            DataModel.saveAsHistory(this);
            Fragment frag = getCurrentFragment();
            if (frag instanceof HomeFrag) {
                ((HomeFrag) frag).updateStatus();
            }
        } else if (columns != null && columns.length > 0) {
            Log.i(TAG, "Prompt for column selection");
            String number = DataModel.getNumberColumn();
            // -1 leaves no item checked; the loop preselects the column whose title equals the
            // current number column, if one does.
            int checkedItem = -1;
            for (int i = 0; i < columns.length; i++) {
                if (columns[i].equals(number)) {
                    checkedItem = i;
                    break;
                }
            }

            new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.select_number_column_dialog_title))
                    .setSingleChoiceItems(columns, checkedItem, (dialog, which) -> {
                        DataModel.setNumberColumn(columns[which]);
                        DataModel.saveAsHistory(this);
                        Fragment frag = getCurrentFragment();
                        if (frag instanceof HomeFrag) {
                            ((HomeFrag) frag).updateStatus();
                        }
                        dialog.dismiss();
                        if (SettingManager.autoEnterEditor()) {
                            EditActivity.openEditor(this);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else if (SettingManager.autoEnterEditor()) {
            // With no column titles there is nothing to choose, so only the auto-editor setting is
            // honoured.
            EditActivity.openEditor(this);
        }
    }

}
