/*
 * Reads the UpdateInfo from the intent and shows its version, size and changelog in the current
 * language. It offers a download button plus up to two store buttons. Each button passes its URL
 * to open, which fires an ACTION_VIEW intent. Whether back is overridden depends on isMandatory
 * for this build's VERSION_CODE.
 */
package ir.torlavia.smssender.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.IntentCompat;

import ir.torlavia.smssender.BuildConfig;
import ir.torlavia.smssender.R;
import ir.torlavia.smssender.data.UpdateInfo;
import ir.torlavia.smssender.util.FileUtil;
import ir.torlavia.smssender.util.LocaleUtils;
import ir.torlavia.smssender.util.UpdateManager;

/**
 * Shows a newer release (extra "extra_update_info") and where to get it. A mandatory update
 * cannot be left for the app: back closes the app instead.
 */
public class UpdateRequiredActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_required);
        UpdateInfo info = IntentCompat.getSerializableExtra(getIntent(), "extra_update_info", UpdateInfo.class);
        // Without the extra there is nothing to show, so the screen closes before any view is
        // bound.
        if (info == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_update_version)).setText(getString(R.string.update_version,
                info.latestVersion, FileUtil.getFormatSize(info.fileSizeBytes)));
        ((TextView) findViewById(R.id.tv_update_changelog)).setText(info.changelogFor(LocaleUtils.isPersianLocale()));

        // When no direct download URL was given, the button falls back to the website download
        // page.
        findViewById(R.id.btn_update_download).setOnClickListener(v -> open(
                info.downloadUrl != null ? info.downloadUrl : UpdateManager.WEBSITE_DOWNLOAD_PAGE));
        bindStore(R.id.btn_update_bazaar, info.bazaarUrl);
        bindStore(R.id.btn_update_myket, info.myketUrl);

        if (info.isMandatory(BuildConfig.VERSION_CODE)) {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                // finishAffinity closes every activity of this task, not just this one, so back
                // cannot reveal the screen underneath.
                @Override public void handleOnBackPressed() { finishAffinity(); }
            });
        }
    }

    /**
     * A store with a null URL has its button hidden, so a click cannot pass null from here.
     */
    private void bindStore(int buttonId, String url) {
        View button = findViewById(buttonId);
        button.setVisibility(url != null ? View.VISIBLE : View.GONE);
        button.setOnClickListener(v -> open(url));
    }

    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.e("UpdateRequiredActivity", "no app opens " + url, e);
        }
    }
}
