/*
 * Reports the application version from the package's implementation version, or "development" when
 * absent.
 */
package app.ui;

public final class BuildInfo {
    private BuildInfo() {
    }

    public static String appVersion() {
        String version = BuildInfo.class.getPackage().getImplementationVersion();
        return version == null || version.isBlank() ? "development" : version.trim();
    }
}
