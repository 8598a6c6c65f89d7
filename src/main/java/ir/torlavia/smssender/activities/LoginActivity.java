/*
 * Runs a two-step phone login: a phone step that requests a one-time code and a code step that
 * verifies it. Each network call runs on its own thread and posts back with runOnUiThread, and the
 * busy flag blocks a second request while one is in flight. A six-digit code submits on its own;
 * on success the session is saved, the server's free count is merged and the activity finishes
 * with RESULT_OK. A device-limit reply opens a dialog that can resubmit the same phone and code
 * with takeover set, and resendTimer controls when the resend button is enabled.
 */
package ir.torlavia.smssender.activities;

import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ir.torlavia.smssender.R;
import ir.torlavia.smssender.data.AuthApi;
import ir.torlavia.smssender.data.FreeQuota;
import ir.torlavia.smssender.data.LicenseStore;
import ir.torlavia.smssender.util.WindowInsetsHelper;

import org.json.JSONObject;

/**
 * OTP login: request an SMS code, verify it, store the session and
 * merge the free quota. Returns RESULT_OK on success.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Countdown length after a fresh code, and the fallback that retryAfter uses when the server
     * gives no delay.
     */
    private static final long RESEND_SECONDS = 60;

    private MaterialToolbar toolbar;

    private MaterialButton btnSend, btnResend, btnChange;
    private LinearLayout stepPhone, stepCode;
    private TextInputLayout tilPhone;
    private TextView tvCodeTarget, tvStatus;

    private TextInputEditText etCodeAll;

    /**
     * Set only in showCodeStep; resend and verify do nothing while it is null.
     */
    private String pendingPhone;
    /**
     * Kept so a takeover resubmit from the confirm dialog can reuse the code without the user
     * typing it again.
     */
    private String pendingCode;
    /**
     * True while a request thread runs; requestCode and verifyCode return early while it is set.
     */
    private boolean busy;
    /**
     * Non-null only while a countdown runs, which setBusy relies on to keep resend disabled.
     */
    private CountDownTimer resendTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowInsetsHelper.applyEdgeToEdge(this);
        setContentView(R.layout.activity_login);
        toolbar = findViewById(R.id.toolbar_login);
        WindowInsetsHelper.applyToolbarInsets(this, toolbar);
        WindowInsetsHelper.applyContentBottomInset(this, findViewById(R.id.login_scroll));

        stepPhone = findViewById(R.id.step_phone);
        stepCode = findViewById(R.id.step_code);
        tilPhone = findViewById(R.id.til_phone);
        tvCodeTarget = findViewById(R.id.tv_code_target);
        tvStatus = findViewById(R.id.tv_login_status);
        btnSend = findViewById(R.id.btn_send_code);
        btnChange = findViewById(R.id.btn_change_number);
        btnResend = findViewById(R.id.btn_resend);
        etCodeAll = findViewById(R.id.et_code_all);
        etCodeAll.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // If cleaning changes the text, setText fires this watcher again with clean input, so
            // this pass returns. Example: pasting "12-34 5678" becomes "12345678", is cut to
            // "123456" and set; the second pass sees no change and submits.
            @Override public void afterTextChanged(Editable s) {
                String code = normalise(s);
                if (code.length() > 6) code = code.substring(0, 6);
                if (!code.equals(s.toString())) {
                    etCodeAll.setText(code);
                    etCodeAll.setSelection(code.length());
                    return;
                }
                // Any edit hides the last error message.
                tvStatus.setVisibility(View.GONE);
                // Submits at exactly six digits; verifyCode checks busy again, so edits during a
                // request are ignored.
                if (code.length() == 6) verifyCode();
            }
        });

        toolbar.setNavigationOnClickListener(v -> handleBack());
        // The toolbar arrow and system back share handleBack, so back from the code step returns
        // to the phone step instead of closing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { handleBack(); }
        });

        // The phone number is cleaned before validation, so Persian or Arabic-Indic digits still
        // pass.
        btnSend.setOnClickListener(v ->
                requestCode(normalise(((TextInputEditText) findViewById(R.id.et_phone)).getText())));
        btnResend.setOnClickListener(v -> {
            if (pendingPhone != null) requestCode(pendingPhone);
        });
        btnChange.setOnClickListener(v -> showPhoneStep());

        ((TextInputEditText) findViewById(R.id.et_phone)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                tilPhone.setError(null);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Starts on the phone step, which also sets the initial button states through
        // setBusy(false).
        showPhoneStep();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops timer callbacks from touching views after the activity is gone.
        if (resendTimer != null) resendTimer.cancel();
        super.onDestroy();
    }

    private void handleBack() {
        if (stepCode.getVisibility() == View.VISIBLE) showPhoneStep();
        else finish();
    }

    private void showPhoneStep() {
        stopResendTimer();
        stepCode.setVisibility(View.GONE);
        stepPhone.setVisibility(View.VISIBLE);
        tvStatus.setVisibility(View.GONE);
        clearCodeField();
        findViewById(R.id.et_phone).requestFocus();
        toolbar.setTitle(R.string.login_title);
        setBusy(false);
    }

    private void showCodeStep(String phone, long retryAfterSeconds) {
        pendingPhone = phone;
        // The masked number is wrapped so its digits read left to right inside a translated
        // sentence.
        tvCodeTarget.setText(getString(R.string.login_code_sent_to, ltrWrap(maskPhone(phone))));
        stepPhone.setVisibility(View.GONE);
        stepCode.setVisibility(View.VISIBLE);
        tvStatus.setVisibility(View.GONE);
        clearCodeField();
        etCodeAll.requestFocus();
        // The timer starts before setBusy(false), so setBusy sees a running timer and leaves
        // resend disabled.
        startResendTimer(retryAfterSeconds);
        setBusy(false);
    }

    // ---------------- request the code ----------------

    private void requestCode(String phone) {
        if (busy) return;
        if (!isValidPhone(phone)) { tilPhone.setError(getString(R.string.login_err_phone)); return; }
        tilPhone.setError(null);
        setBusy(true);
        new Thread(() -> {
            AuthApi.Result r = AuthApi.requestOtp(phone);
            runOnUiThread(() -> {
                // The activity may have closed while the request ran, so no views are touched
                // then.
                if (isFinishing() || isDestroyed()) return;
                if (r.ok()) {
                    // A "cooldown" reply also leads to the code step, but with the server's wait
                    // time instead of the default.
                    showCodeStep(phone, RESEND_SECONDS);
                } else if ("cooldown".equals(r.code)) {
                    // A code is already out — just move to code entry, with the resend timer.
                    showCodeStep(phone, retryAfter(r.body));
                } else {
                    // Busy is cleared before the error is shown so the user can retry at once.
                    setBusy(false);
                    showError(r, phone, /*verify=*/false);
                }
            });
        }, "torlavia-otp-request").start();
    }

    // ---------------- verify the code ----------------

    private void verifyCode() {
        if (busy || pendingPhone == null) return;
        String code = getEnteredCode();
        if (code.length() != 6) return;
        pendingCode = code;
        submitVerify(/*takeover=*/false);
    }

    private void submitVerify(boolean takeover) {
        if (pendingPhone == null || pendingCode == null) return;
        setBusy(true);
        // The device id and model are read on the UI thread and passed to verifyOtp with the code.
        final String deviceId = LicenseStore.deviceId(this);
        final String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
        // Copies are taken so the thread sends the values from submit time even if the fields
        // change later.
        final String phone = pendingPhone;
        final String code = pendingCode;
        new Thread(() -> {
            AuthApi.Result r = AuthApi.verifyOtp(phone, code, deviceId, deviceModel, takeover);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // Success needs a token in the body; an ok result without one falls through to the
                // device-limit check or the error path.
                if (r.ok() && r.body != null && r.body.has("token")) {
                    LicenseStore.saveSession(this, phone,
                            r.body.optString("token"),
                            r.body.optString("public_key"));
                    // free_sent counts as 0 when the body lacks it.
                    FreeQuota.mergeServer(this, r.body.optInt("free_sent", 0));
                    setResult(RESULT_OK);
                    finish();
                } else if (isDeviceLimit(r)) {
                    setBusy(false);
                    showReplaceConfirm(r.body);
                } else {
                    setBusy(false);
                    showError(r, phone, /*verify=*/true);
                }
            });
        }, "torlavia-otp-verify").start();
    }

    /** True when verify hit the device limit. */
    private static boolean isDeviceLimit(AuthApi.Result r) {
        // The limit may come as the result code or as a "code" field inside the body; either one
        // counts.
        if ("device_limit".equals(r.code)) return true;
        return r.body != null && "device_limit".equals(r.body.optString("code", ""));
    }

    /** Confirm before replacing an existing session with this device. */
    private void showReplaceConfirm(JSONObject body) {
        JSONObject data = (body != null) ? body.optJSONObject("data") : null;
        // A missing limit, or one of zero or below, becomes 1 before it is put into the message.
        int limit = (data != null) ? data.optInt("limit", 1) : 1;
        if (limit <= 0) limit = 1;
        // OK resubmits with takeover set; Cancel only closes the dialog and leaves the code step
        // as it is.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.login_device_pick_title)
                .setMessage(getString(R.string.login_device_replace_msg, limit))
                .setPositiveButton(R.string.ok, (d, w) -> submitVerify(/*takeover=*/true))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---------------- helpers ----------------

    private void setBusy(boolean b) {
        busy = b;
        btnSend.setEnabled(!b);
        // Resend is enabled only when no request is running and no countdown is active.
        btnResend.setEnabled(!b && resendTimer == null);
        btnChange.setEnabled(!b);
    }

    private void startResendTimer(long seconds) {
        stopResendTimer();
        resendTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override public void onTick(long ms) {
                // Rounds the remaining time up to whole seconds: 59,400 ms gives (59400+999)/1000
                // = 60, so the first tick shows the full count.
                btnResend.setText(getString(R.string.login_resend_in, (ms + 999) / 1000));
                btnResend.setEnabled(false);
            }
            @Override public void onFinish() {
                // Cleared before the button update so later setBusy calls treat the countdown as
                // over.
                resendTimer = null;
                btnResend.setText(R.string.login_resend);
                btnResend.setEnabled(!busy);
            }
        }.start();
    }

    private void stopResendTimer() {
        if (resendTimer != null) { resendTimer.cancel(); resendTimer = null; }
        btnResend.setText(R.string.login_resend);
        // Leaves resend disabled; it becomes usable again only after a new countdown finishes.
        btnResend.setEnabled(false);
    }

    private void showError(AuthApi.Result r, String phone, boolean isVerify) {
        String msg = messageFor(r);
        // An invalid phone on request is shown on the phone field rather than in the status line.
        if (!isVerify && "invalid_phone".equals(r.code)) {
            tilPhone.setError(msg);
            return;
        }
        if (isVerify) {
            // A null code becomes "" so the switch does not throw.
            switch (r.code == null ? "" : r.code) {
                case "code_wrong":
                case "code_expired":
                case "code_too_many":
                case "code_no_code":
                    // Clearing the field fires its watcher, which hides tvStatus, so showStatus
                    // has to run after this to keep the message visible.
                    clearCodeField();
                    etCodeAll.requestFocus();
                    break;
            }
        }
        showStatus(msg);
    }

    private void showStatus(String msg) {
        tvStatus.setText(msg);
        tvStatus.setVisibility(View.VISIBLE);
    }

    private String messageFor(AuthApi.Result r) {
        // A missing code is treated as a network failure.
        if (r.code == null) return getString(R.string.login_err_network);
        switch (r.code) {
            case "invalid_phone": return getString(R.string.login_err_phone);
            case "cooldown":
            case "rate_limited": return getString(R.string.login_err_rate);
            case "sms_failed": return getString(R.string.login_err_sms);
            case "device_limit": return getString(R.string.login_err_device_limit);
            case "code_expired":
            case "code_no_code":
            case "code_too_many": return getString(R.string.login_err_code_expired);
            case "code_wrong": return getString(R.string.login_err_wrong_code);
            default: return getString(R.string.login_err_generic);
        }
    }

    private boolean isCodeComplete() {
        return normalise(etCodeAll.getText()).length() == 6;
    }

    private String getEnteredCode() {
        return normalise(etCodeAll.getText());
    }

    private void clearCodeField() {
        etCodeAll.setText("");
    }

    private static long retryAfter(JSONObject body) {
        if (body == null) return RESEND_SECONDS;
        JSONObject data = body.optJSONObject("data");
        long s = (data != null) ? data.optLong("retry_after", RESEND_SECONDS) : RESEND_SECONDS;
        // Clamps to between 1 and 600 seconds: a retry_after of 900 gives 600, 0 gives 1 and a
        // missing value gives 60.
        return Math.max(1, Math.min(s, 10 * 60));
    }

    /** Keeps only digits, mapping Persian and Arabic-Indic digits to ASCII. */
    private static String normalise(CharSequence s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Moves each Persian or Arabic-Indic digit onto its ASCII digit by its offset from
            // zero, so '۳' becomes '3'; any other character is dropped below.
            if (c >= '۰' && c <= '۹') c = (char) ('0' + (c - '۰'));
            else if (c >= '٠' && c <= '٩') c = (char) ('0' + (c - '٠'));
            if (c >= '0' && c <= '9') out.append(c);
        }
        return out.toString();
    }

    private static boolean isValidPhone(String number) {
        // Requires exactly eleven ASCII digits starting with "09".
        return number != null && number.matches("^09\\d{9}$");
    }

    private static String maskPhone(String number) {
        // Null or short input is returned unchanged and unwrapped.
        if (number == null || number.length() < 8) return number;
        // A leading "98" becomes "0": "989121234567" turns into "09121234567" and then shows as
        // "0912***4567".
        if (number.startsWith("98")) number = "0" + number.substring(2);
        return '⁦' + number.substring(0, 4) + "***" + number.substring(number.length() - 4) + '⁩';
    }

    private static String ltrWrap(String s) {
        if (s == null) return "";
        // Adds the same pair of wrapping characters that maskPhone uses; null becomes an empty
        // string.
        return '⁦' + s + '⁩';
    }
}
