/*
 * Checks the app's data rules through their static helpers against the shared app context from
 * AppTest, one test per rule set: sign-in gating, the free quota, the daily per-SIM usage window,
 * the file history, token verification, release parsing and CSV loading. Each test sets up stored
 * state directly, calls the helpers, and asserts the outcome. Tests that need files write them
 * with the csv helper. CSV failures are compared by the string resource id carried on
 * DataLoadFailed.
 */
package ir.torlavia.smssender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import ir.torlavia.smssender.data.AccessGate;
import ir.torlavia.smssender.data.DailyUsageManager;
import ir.torlavia.smssender.data.DataModel;
import ir.torlavia.smssender.data.FreeQuota;
import ir.torlavia.smssender.data.HistoryManager;
import ir.torlavia.smssender.data.LicenseStore;
import ir.torlavia.smssender.data.LicenseVerifier;
import ir.torlavia.smssender.data.UpdateInfo;
import ir.torlavia.smssender.exception.DataLoadFailed;

/** The rules the jobs rest on: access, quota, usage window, history, tokens, releases, CSV. */
public class RulesTest extends AppTest {

    /**
     * With no session saved at all, the gate asks for a login, sees nothing to refresh and treats
     * the user as on the free plan.
     */
    @Test
    public void accessGateWantsALoginWithoutAVerifiedToken() {
        assertEquals(AccessGate.Decision.NEED_LOGIN, AccessGate.check(app));
        assertFalse(AccessGate.needsRefresh(app));
        assertTrue(AccessGate.isFreePlan(app));

        // Builds a token with three dot-separated base64url parts whose signature part is 64 zero
        // bytes. It has the right shape but no valid signature, so a saved yet unverified "yearly"
        // token must still leave the gate at NEED_LOGIN and the free plan.
        String part = Base64.getUrlEncoder().encodeToString("{\"v\":1,\"plan\":\"yearly\"}".getBytes());
        LicenseStore.saveSession(app, "09120000001", part + "." + part + "." + Base64.getUrlEncoder().encodeToString(new byte[64]), "");
        assertEquals(AccessGate.Decision.NEED_LOGIN, AccessGate.check(app));
        assertFalse(AccessGate.needsRefresh(app));
        assertTrue(AccessGate.isFreePlan(app));
    }

    @Test
    public void freeQuotaIsCountedPerAccountAndNeverGivesSlotsBack() {
        LicenseStore.saveSession(app, "09120000001", "t", "");
        // The limit is 50: fifty reservations succeed and the fifty-first fails.
        for (int i = 0; i < 50; i++) assertTrue(FreeQuota.tryReserve(app));
        assertFalse(FreeQuota.tryReserve(app));
        assertEquals(0, FreeQuota.remaining(app));
        // Giving one slot back after the limit leaves exactly one free.
        FreeQuota.release(app);
        assertEquals(1, FreeQuota.remaining(app));
        // Local use is 49 here, and a lower server count of 10 does not pull it down.
        FreeQuota.mergeServer(app, 10);
        assertEquals(49, FreeQuota.used(app));
        // A server count of 70 is above the limit, yet remaining stays at 0 instead of going
        // negative.
        FreeQuota.mergeServer(app, 70);
        assertEquals(0, FreeQuota.remaining(app));

        // Switching to another phone starts a fresh count of 50 for that account.
        LicenseStore.saveSession(app, "09120000002", "t", "");
        assertEquals(50, FreeQuota.remaining(app));
        // Releasing with nothing used keeps the used count at 0.
        FreeQuota.release(app);
        assertEquals(0, FreeQuota.used(app));
    }

    @Test
    public void dailyUsageCountsTheLast24HoursPerSim() throws Exception {
        // The entry is 25 hours old, one hour outside the 24-hour window.
        long old = System.currentTimeMillis() - 25 * 3600_000L;
        // Writes the stored form directly: key usage_v1 holds an object mapping "sub_" plus the
        // SIM id to an array of {ts, p} entries.
        app.getSharedPreferences("daily_usage_prefs", 0).edit().putString("usage_v1",
                new JSONObject().put("sub_1", new org.json.JSONArray().put(new JSONObject().put("ts", old).put("p", 9))).toString()).commit();
        // The 9 parts lie outside the window, so they count for nothing, and with no entry inside
        // it windowResetAt reports 0.
        assertEquals(0, DailyUsageManager.currentUsage(app, 1));
        assertEquals(0L, DailyUsageManager.windowResetAt(app, 1));

        long before = System.currentTimeMillis();
        DailyUsageManager.recordUsage(app, 1, 3);
        // A zero-part record adds nothing, so SIM 1 totals 3 + 2 = 5, while SIM 2's 4 parts are
        // kept apart.
        DailyUsageManager.recordUsage(app, 1, 0);
        DailyUsageManager.recordUsage(app, 1, 2);
        DailyUsageManager.recordUsage(app, 2, 4);
        assertEquals(5, DailyUsageManager.currentUsage(app, 1));
        long reset = DailyUsageManager.windowResetAt(app, 1);
        // The reset time falls 24 hours after a recording made during this test, so it is bounded
        // by the start time and the current time, each plus 24 hours.
        assertTrue(reset >= before + 24 * 3600_000L && reset <= System.currentTimeMillis() + 24 * 3600_000L);

        // Clearing one SIM leaves the other SIM's count untouched.
        DailyUsageManager.clearForSub(app, 1);
        assertEquals(0, DailyUsageManager.currentUsage(app, 1));
        assertEquals(4, DailyUsageManager.currentUsage(app, 2));
        DailyUsageManager.clearAll(app);
        assertEquals(0, DailyUsageManager.currentUsage(app, 2));
    }

    @Test
    public void historyKeepsTheSixNewestFirst() {
        // Seven paths go in, one more than the six kept, so the oldest, /f1, is dropped and the
        // newest, /f7, comes first.
        for (int i = 1; i <= 7; i++) HistoryManager.addHistory(app, "/f" + i, "t" + i, i, "phone", "s" + i);
        List<HistoryManager.HistoryItem> items = HistoryManager.getHistory(app);
        assertEquals(6, items.size());
        assertEquals("/f7", items.get(0).path);
        assertNull(HistoryManager.getItem(app, "/f1"));

        // Re-adding a path already present moves it to the front and replaces its fields without
        // growing the list past six.
        HistoryManager.addHistory(app, "/f3", "new", 3, "mobile", "s3b");
        assertEquals("/f3", HistoryManager.getHistory(app).get(0).path);
        assertEquals("mobile", HistoryManager.getItem(app, "/f3").numberColumn);
        assertEquals(6, HistoryManager.getHistory(app).size());

        HistoryManager.removeHistoryItem(app, "/f3");
        assertNull(HistoryManager.getItem(app, "/f3"));
        HistoryManager.clearHistory(app);
        assertTrue(HistoryManager.getHistory(app).isEmpty());
    }

    /**
     * Whatever key the server sends, the pinned key is the one used.
     */
    @Test
    public void malformedTokensDoNotVerify() {
        String key = LicenseVerifier.effectivePublicKey("server-key");
        assertEquals(LicenseVerifier.PINNED_PUBLIC_KEY_B64, key);
        String sig = Base64.getUrlEncoder().encodeToString(new byte[64]);
        // Each call below fails for a different reason: null token, null key, only two parts, a
        // signature that is not base64url, a 10-byte signature, a different key, and finally a
        // well-formed token whose zero signature does not match.
        assertNull(LicenseVerifier.verify(null, key));
        assertNull(LicenseVerifier.verify("a.b." + sig, null));
        assertNull(LicenseVerifier.verify("a.b", key));
        assertNull(LicenseVerifier.verify("a.b.!!", key));
        assertNull(LicenseVerifier.verify("a.b." + Base64.getUrlEncoder().encodeToString(new byte[10]), key));
        assertNull(LicenseVerifier.verify("a.b." + sig, "c2hvcnQ"));
        assertNull(LicenseVerifier.verify("a.b." + sig, key));
    }

    @Test
    public void releaseRules() throws Exception {
        // An empty object gives a release that is neither newer nor mandatory and has no
        // bazaarUrl.
        UpdateInfo empty = UpdateInfo.fromJson(new JSONObject());
        assertFalse(empty.isOutdated(150));
        assertFalse(empty.isMandatory(150));
        assertNull(empty.bazaarUrl);

        UpdateInfo release = UpdateInfo.fromJson(new JSONObject("{\"latest_version_code\":160,\"min_version_code\":151,"
                + "\"release_notes\":\"New\",\"release_notes_fa\":\"تازه\"}"));
        // Version 150 is below both latest 160 and minimum 151, so it is outdated and must update.
        assertTrue(release.isOutdated(150));
        assertTrue(release.isMandatory(150));
        // At 151 the minimum is met, so this release is not mandatory.
        assertFalse(release.isMandatory(151, true));
        // true selects the release_notes_fa text and false the release_notes text. When
        // release_notes_fa is absent, true also falls back to release_notes.
        assertEquals("تازه", release.changelogFor(true));
        assertEquals("New", release.changelogFor(false));
        assertEquals("New", UpdateInfo.fromJson(new JSONObject("{\"release_notes\":\"New\"}")).changelogFor(true));

        // force_update makes the release mandatory even though 150 is already the latest.
        UpdateInfo forced = UpdateInfo.fromJson(new JSONObject("{\"latest_version_code\":150,\"force_update\":true}"));
        assertFalse(forced.isOutdated(150));
        assertTrue(forced.isMandatory(150));
    }

    /**
     * Returns 0 when the file loads, or the resource id DataLoadFailed carries.
     */
    private int loadError(File file) {
        try {
            DataModel.load(file.getPath());
            return 0;
        } catch (DataLoadFailed e) {
            return e.res_id;
        }
    }

    @Test
    public void csvLoadRulesAndErrors() throws Exception {
        // The file starts with a byte-order mark, and commas appear inside both a quoted title and
        // a quoted cell.
        File ok = csv("ok.csv", "\uFEFFname,\"phone, mobile\"\n\"Ali, Jr\",09120000001\nSara,09120000002\n");
        DataModel.load(ok.getPath());
        DataModel.setNumberColumn("phone, mobile");
        // The mark is not part of the first title, and each quoted comma stays inside its own
        // field.
        assertEquals(List.of("name", "phone, mobile"), List.of(DataModel.getTitles()));
        assertEquals(2, DataModel.getRowCount());
        String signature = DataModel.getSignature();
        // Loading the same file again clears the chosen number column but gives the same
        // signature.
        DataModel.load(ok.getPath());
        assertNull(DataModel.getNumberColumn());
        assertEquals(signature, DataModel.getSignature());

        // A header without rows, and an empty file, both give no_data.
        assertEquals(R.string.no_data, loadError(csv("titles.csv", "name,phone\n")));
        assertEquals(R.string.no_data, loadError(csv("empty.csv", "")));
        // 2000 data rows is the most accepted; 2001 gives file_too_much_row.
        assertEquals(R.string.file_too_much_row, loadError(csv("rows.csv", "phone\n" + "1\n".repeat(2001))));
        assertEquals(0, loadError(csv("max.csv", "phone\n" + "1\n".repeat(2000))));
        File large = new File(app.getFilesDir(), "large.csv");
        try (RandomAccessFile sparse = new RandomAccessFile(large, "rw")) {
            // A sparse file one byte over 50 MiB (50 × 1024 × 1024 = 52428800) needs no real data
            // on disk, yet still counts as too large.
            sparse.setLength(52428801L);
        }
        assertEquals(R.string.file_too_large, loadError(large));
        assertEquals(R.string.unknown_error, loadError(new File(app.getFilesDir(), "missing.csv")));
    }
}
