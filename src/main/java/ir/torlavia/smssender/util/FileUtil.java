package ir.torlavia.smssender.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public final class FileUtil {
    private static final String TAG = "FileUtil";

    private FileUtil() {}

    /** The whole raw resource as UTF-8 text. */
    public static String loadFromRaw(Context context, int rawResId) {
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "loadFromRaw failed", e);
            return "";
        }
    }

    /**
     * A file Uri gives its own path. Any other Uri is copied into the cache folder under its
     * display name, so the same document picked again gets the same path. Null when it cannot be
     * read.
     */
    public static String getFilePathFromContentUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no display name for " + uri, e);
        }
        File out = new File(context.getCacheDir(), new File(name == null ? "shared.csv" : name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return out.getPath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "copy failed for " + uri, e);
            return null;
        }
    }

    /** For example 52428800 gives "50.0 MB"; below 1 KB the bytes are shown whole. */
    public static String getFormatSize(long bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), unit == 0 ? "%.0f %s" : "%.1f %s", size, units[unit]);
    }
}
