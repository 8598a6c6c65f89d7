/*
 * Drives LoginActivity through its phone step and its code step against AuthApi, reading each
 * issued code with Stubs.lastCode. The first test signs a fresh phone in on another device
 * beforehand, so a correct code leads to a device-replace dialog, and accepting it finishes the
 * login. The second test requests a code before the activity does, so the activity lands on the
 * code step with resend disabled. It then checks that back walks from the code step to the phone
 * step and then closes the screen.
 */
package ir.torlavia.smssender;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.torlavia.smssender.activities.LoginActivity;
import ir.torlavia.smssender.data.AuthApi;
import ir.torlavia.smssender.data.LicenseStore;

public class LoginActivityTest extends AppTest {

    private LoginActivity login;

    private void type(int field, String text) {
        ((EditText) login.findViewById(field)).setText(text);
    }

    private boolean shown(int id) {
        return login.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void otpLoginTakesTheAccountOverFromAnotherDevice() throws Exception {
        String phone = newPhone();
        // Signs the phone in under another device id first, so this login has to take the account
        // over.
        AuthApi.requestOtp(phone);
        assertTrue(AuthApi.verifyOtp(phone, Stubs.lastCode(phone), "other-device", "Other", false).ok());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // A number this short must leave an error on the phone field instead of moving on to the
        // code step.
        type(R.id.et_phone, "0912 345");
        login.findViewById(R.id.btn_send_code).performClick();
        assertEquals(s(R.string.login_err_phone), ((TextInputLayout) login.findViewById(R.id.til_phone)).getError().toString());

        type(R.id.et_phone, phone);
        login.findViewById(R.id.btn_send_code).performClick();
        settle(() -> shown(R.id.step_code));
        // The target keeps the first four digits and everything from the eighth on, hiding
        // positions four to six. For 09121234567 it shows 0912***4567.
        assertTrue(text(login, R.id.tv_code_target).contains(phone.substring(0, 4) + "***" + phone.substring(7)));

        // The wrong code is picked so it differs from the one issued and is typed in Persian
        // digits. No button is pressed, so typing a full code must start the check on its own.
        type(R.id.et_code_all, "000000".equals(Stubs.lastCode(phone)) ? "۱۱۱۱۱۱" : "۰۰۰۰۰۰");
        settle(() -> shown(R.id.tv_login_status));
        assertEquals(s(R.string.login_err_wrong_code), text(login, R.id.tv_login_status));
        // A rejected code empties the field for the next try.
        assertEquals("", text(login, R.id.et_code_all));

        type(R.id.et_code_all, Stubs.lastCode(phone));
        settle(() -> dialog() != null);
        // The message is formatted with 1, which matches the single other device signed in above.
        assertEquals(s(R.string.login_device_replace_msg, 1), text(dialog().findViewById(android.R.id.message)));
        press(dialog(), BUTTON_POSITIVE);
        settle(login::isFinishing);
        // The login ends with RESULT_OK, and the phone and a token are saved in LicenseStore.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(phone, LicenseStore.phone(app));
        assertNotNull(LicenseStore.token(app));
    }

    @Test
    public void cooldownGoesToTheCodeStepAndBackReturnsToThePhone() throws Exception {
        String phone = newPhone();
        // This request comes before the activity's own, so the activity's request meets the
        // cooldown and must still move to the code step.
        AuthApi.requestOtp(phone);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(R.id.et_phone, phone);
        login.findViewById(R.id.btn_send_code).performClick();
        settle(() -> shown(R.id.step_code));
        assertTrue(shown(R.id.step_code));
        assertFalse(login.findViewById(R.id.btn_resend).isEnabled());

        // The first back goes from the code step to the phone step; a second back on the phone
        // step finishes the activity.
        login.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shown(R.id.step_phone));
        login.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(login.isFinishing());
    }
}
