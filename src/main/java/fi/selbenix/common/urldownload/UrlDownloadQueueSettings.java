package fi.selbenix.common.urldownload;

/**
 * Settings shared by every download queue. A singleton enum, as UrlDownloadQueueSettingsPrivateApi
 * reaches INSTANCE by reflection.
 */
public enum UrlDownloadQueueSettings {
    INSTANCE;

    private static volatile boolean certificatePinningDisabled;

    /** Applies to engines created after the change. */
    public void setCertificatePinningDisabled(boolean disabled) {
        certificatePinningDisabled = disabled;
    }

    public static boolean isCertificatePinningDisabled() {
        return certificatePinningDisabled;
    }
}
