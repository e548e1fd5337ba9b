package gen;

public final class BuildConfig {
    public final static String VERSION_NAME = "directory-website-1.0.0";
    public final static String VERSION_CODE = "1.0.0";

    private BuildConfig() {
    }
}
