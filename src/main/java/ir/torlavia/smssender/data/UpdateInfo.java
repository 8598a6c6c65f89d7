/*
 * Holds the server's update-check answer in final fields and decides whether the installed build
 * is outdated or must update. fromJson builds an instance from the JSON, putting in defaults for
 * missing keys and lifting the store links out of a nested fallback_urls object. isOutdated,
 * isMandatory and changelogFor only read those fields, so they can be called in any order.
 */
package ir.torlavia.smssender.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update metadata parsed from the server's update-check JSON.
 */
public class UpdateInfo implements Serializable {

    /**
     * The version strings are never compared here; isOutdated and isMandatory use only the integer
     * codes.
     */
    public final String latestVersion;
    public final int    latestVersionCode;
    public final String minVersion;
    public final int    minVersionCode;
    public final boolean forceUpdate;

    /**
     * downloadUrl is null when the JSON has no download_url, because fromJson passes null as the
     * default.
     */
    public final String downloadUrl;
    public final String releaseNotes;
    public final String releaseNotesFa;
    public final long   fileSizeBytes;
    public final String publishedAt;

    /**
     * Both store links are null when fallback_urls or their own key is absent.
     */
    public final String bazaarUrl;
    public final String myketUrl;

    public UpdateInfo(String latestVersion, int latestVersionCode,
                      String minVersion, int minVersionCode,
                      boolean forceUpdate,
                      String downloadUrl, String releaseNotes,
                      String releaseNotesFa, long fileSizeBytes,
                      String publishedAt,
                      String bazaarUrl, String myketUrl) {
        this.latestVersion     = latestVersion;
        this.latestVersionCode = latestVersionCode;
        this.minVersion        = minVersion;
        this.minVersionCode    = minVersionCode;
        this.forceUpdate       = forceUpdate;
        this.downloadUrl       = downloadUrl;
        this.releaseNotes      = releaseNotes;
        this.releaseNotesFa    = releaseNotesFa;
        this.fileSizeBytes     = fileSizeBytes;
        this.publishedAt       = publishedAt;
        this.bazaarUrl         = bazaarUrl;
        this.myketUrl          = myketUrl;
    }

    public static UpdateInfo fromJson(JSONObject j) throws JSONException {
        // fallback_urls is optional: if it is missing or is not an object, both links are left
        // null instead of throwing.
        JSONObject fallback = j.optJSONObject("fallback_urls");
        String bazaar = fallback != null ? fallback.optString("bazaar", null) : null;
        String myket  = fallback != null ? fallback.optString("myket",  null) : null;

        // With latest_version_code missing it defaults to 0, so isOutdated is false for any
        // installed code of 0 or more. With min_version_code also missing, isMandatory then
        // depends only on force_update.
        return new UpdateInfo(
                j.optString("latest_version", ""),
                j.optInt("latest_version_code", 0),
                j.optString("min_version", "0.0"),
                j.optInt("min_version_code", 0),
                j.optBoolean("force_update", false),
                j.optString("download_url", null),
                j.optString("release_notes", ""),
                j.optString("release_notes_fa", ""),
                j.optLong("file_size_bytes", 0),
                j.optString("published_at", ""),
                bazaar, myket
        );
    }

    /** True iff the installed code is older than the latest published build. */
    public boolean isOutdated(int installedVersionCode) {
        return installedVersionCode < latestVersionCode;
    }

    /**
     * Same as {@link #isMandatory(int)}; the {@code userBypassAvailable}
     * flag is ignored.
     */
    public boolean isMandatory(int installedVersionCode, boolean userBypassAvailable) {
        return isMandatory(installedVersionCode);
    }

    /**
     * True iff the server set force_update=true or the installed build is
     * below min_version_code.
     */
    public boolean isMandatory(int installedVersionCode) {
        // forceUpdate wins even for a current build, e.g. installed 12, min 10, force true gives
        // true.
        if (forceUpdate) return true;
        // Example: with min_version_code 10, an installed 9 is mandatory but an installed 10 is
        // not.
        return installedVersionCode < minVersionCode;
    }

    /**
     * Picks the changelog to show: releaseNotesFa when farsiLocale is set and
     * it is non-empty, otherwise releaseNotes (or "" if that is null).
     */
    public String changelogFor(boolean farsiLocale) {
        if (farsiLocale && releaseNotesFa != null && !releaseNotesFa.isEmpty()) {
            return releaseNotesFa;
        }
        // The constructor accepts null notes, so callers always get a non-null string.
        return releaseNotes != null ? releaseNotes : "";
    }
}
