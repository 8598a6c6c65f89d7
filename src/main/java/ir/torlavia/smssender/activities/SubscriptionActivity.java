/*
 * Shows the stored account phone, whether the plan is free, and the free sends left, using
 * LicenseStore, AccessGate and FreeQuota. updateView draws from what is stored now. refresh then
 * asks LicenseRefresher for a newer licence and redraws when it answers. A login that returns
 * RESULT_OK from LoginActivity starts the same refresh.
 */
package ir.torlavia.smssender.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import ir.torlavia.smssender.R;
import ir.torlavia.smssender.data.AccessGate;
import ir.torlavia.smssender.data.FreeQuota;
import ir.torlavia.smssender.data.LicenseRefresher;
import ir.torlavia.smssender.data.LicenseStore;

/**
 * The account and its plan. The licence is refreshed on open and after a login.
 */
public class SubscriptionActivity extends AppCompatActivity {

    /**
     * Registered as a field initialiser, so it happens before the activity is created, as the
     * activity result API requires.
     */
    private final ActivityResultLauncher<Intent> login = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) refresh();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        MaterialToolbar toolbar = findViewById(R.id.toolbar_subscription);
        toolbar.setNavigationOnClickListener(v -> finish());
        findViewById(R.id.btn_login).setOnClickListener(
                v -> login.launch(new Intent(this, LoginActivity.class)));
        updateView();
        // The view is filled from stored values first so it shows at once, then filled again after
        // the refresh answers.
        refresh();
    }

    private void refresh() {
        // The redraw is moved to the UI thread before it touches views. isDestroyed skips it if
        // the screen has closed in the meantime.
        LicenseRefresher.refreshIfNeededAsync(this, hasLicense -> runOnUiThread(() -> {
            if (!isDestroyed()) updateView();
        }));
    }

    private void updateView() {
        String phone = LicenseStore.phone(this);
        ((TextView) findViewById(R.id.tv_account)).setText(
                phone != null ? getString(R.string.account_phone, phone) : getString(R.string.not_logged_in));
        boolean free = AccessGate.isFreePlan(this);
        ((TextView) findViewById(R.id.tv_plan)).setText(free ? R.string.plan_free : R.string.plan_paid);
        TextView freeLeft = findViewById(R.id.tv_free_left);
        freeLeft.setText(getString(R.string.free_left, FreeQuota.remaining(this)));
        freeLeft.setVisibility(free ? View.VISIBLE : View.GONE);
        // The login button shows only while no phone is stored.
        findViewById(R.id.btn_login).setVisibility(phone == null ? View.VISIBLE : View.GONE);
    }
}
