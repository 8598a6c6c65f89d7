/*
 * Runs the app's network clients against the local AccountServer and UpdateServer, which Stubs
 * starts on the ports from the torlavia system properties. Account tests walk a full sign-in:
 * request a code, read it back from the server's log with Stubs.lastCode, verify it, then use the
 * token. The update tests rewrite the releases file that UpdateServer rereads on each request.
 * Every asynchronous answer is handed to a blocking queue and awaited with a timeout.
 */
package ir.torlavia.smssender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import ir.torlavia.smssender.data.AuthApi;
import ir.torlavia.smssender.data.LicenseRefresher;
import ir.torlavia.smssender.data.LicenseStore;
import ir.torlavia.smssender.data.PlanCache;
import ir.torlavia.smssender.data.SubscriptionCache;
import ir.torlavia.smssender.data.UpdateInfo;
import ir.torlavia.smssender.util.UpdateManager;

/** The app's network calls against the stand-ins of stubs/. */
public class ServerTest extends AppTest {

    /**
     * newPhone gives each run a fresh number, so the 60-second code cooldown does not carry over
     * from earlier requests.
     */
    @Test
    public void authApiCallsGetTheirAnswers() throws Exception {
        String phone = newPhone();
        // The +98 form fails AccountServer's ^09 followed by nine digits check.
        assertEquals("invalid_phone", AuthApi.requestOtp("+989120000000").code);
        assertTrue(AuthApi.requestOtp(phone).ok());
        // A second request within 60 seconds is refused with the seconds left to wait.
        AuthApi.Result again = AuthApi.requestOtp(phone);
        assertEquals("cooldown", again.code);
        assertTrue(again.body.getJSONObject("data").getInt("retry_after") > 0);
        // A wrong code counts one of the five allowed attempts but keeps the code usable.
        assertEquals("code_wrong", AuthApi.verifyOtp(phone, "x", "dev-1", null, false).code);

        AuthApi.Result session = AuthApi.verifyOtp(phone, Stubs.lastCode(phone), "dev-1", "Test", false);
        String token = session.body.getString("token");
        assertEquals(0, session.body.getInt("free_sent"));
        // AccountServer refuses every refresh with 403.
        assertEquals(403, AuthApi.refresh(token, "dev-1", 3).status);
        assertEquals(phone, AuthApi.status(token).body.getString("phone"));
        assertEquals("unpaid", AuthApi.checkout(token, "monthly").code);
        // dev-2 is not the device this account signed in on, so it is not found.
        assertEquals(404, AuthApi.deleteDevice(token, "dev-2").status);
        // Removing the account's own device drops every session of that phone, so the same token
        // then gets 401.
        assertTrue(AuthApi.deleteDevice(token, "dev-1").ok());
        assertEquals(401, AuthApi.status(token).status);

        // The plans come from stubs/plans.json, which AccountServer wraps in a plans field, so the
        // expected prices and discount follow that file.
        PlanCache.save(app, AuthApi.plans().body.getJSONArray("plans"));
        assertEquals(21_000_000L, PlanCache.priceRial(app, "yearly", 1));
        assertEquals(11, PlanCache.discountPercent(app, "quarterly", -1));
        assertEquals(5, PlanCache.priceRial(app, "weekly", 5));
    }

    @Test
    public void refusedRefreshClearsTheSession() throws Exception {
        BlockingQueue<Boolean> answers = new ArrayBlockingQueue<>(2);
        // With no session saved, the callback must already have run before this returns. Otherwise
        // poll() returns null, and unboxing it in assertFalse throws.
        LicenseRefresher.refreshIfNeededAsync(app, answers::add);
        assertFalse(answers.poll());

        LicenseStore.saveSession(app, "09120000001", "token", "");
        SubscriptionCache.save(app, new JSONObject().put("plan", "free"));
        LicenseRefresher.refreshIfNeededAsync(app, answers::add);
        // With a session saved, the refresh goes to the server, whose 403 reports false and clears
        // the session.
        assertFalse(answers.poll(10, TimeUnit.SECONDS));
        assertNull(LicenseStore.token(app));
        assertNull(LicenseStore.phone(app));
        // The cached subscription status is removed along with the token and phone.
        assertFalse(app.getSharedPreferences("torlavia_subscription_cache", 0).contains("status_json"));
    }

    private Object check(String releases) throws Exception {
        Files.writeString(Stubs.RELEASES, releases);
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        UpdateManager.checkForUpdates(new UpdateManager.Callback() {
            // ArrayBlockingQueue rejects null, so a null result is recorded as "none".
            @Override public void onResult(UpdateInfo info) { answers.add(info == null ? "none" : info); }
            @Override public void onError(Exception error) { answers.add(error); }
        });
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void updateCheckReadsReleasesAndTells304AndErrorsApart() throws Exception {
        // Starts from the unchanged stubs/releases.json, whose entry for this package has latest
        // version code 160.
        UpdateInfo info = (UpdateInfo) check(new String(Files.readAllBytes(java.nio.file.Path.of("stubs/releases.json"))));
        assertEquals(160, info.latestVersionCode);
        assertEquals("https://myket.ir/app/ir.torlavia.smssender", info.myketUrl);
        // With a latest of 150, UpdateServer answers 304 for the app's versionCode, and the check
        // reports that as a null result, not as an error.
        assertEquals("none", check("{\"ir.torlavia.smssender\": {\"latest_version_code\": 150}}"));
        // No entry for this package gives UpdateServer's 404, which reaches onError with the
        // message "HTTP 404".
        assertEquals("HTTP 404", ((Exception) check("{\"another.app\": {\"latest_version_code\": 9}}")).getMessage());
    }
}
