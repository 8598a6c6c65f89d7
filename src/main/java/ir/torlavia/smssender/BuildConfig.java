package ir.torlavia.smssender;

/**
 * Build constants. Keep in step with versionCode and versionName in AndroidManifest.xml.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "ir.torlavia.smssender";
    public static final String VERSION_NAME = "1.5.0";
    public static final int VERSION_CODE = 150;

    private BuildConfig() {
    }
}
