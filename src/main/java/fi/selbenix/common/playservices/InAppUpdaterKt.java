package fi.selbenix.common.playservices;

/**
 * Constants used for in-app updates
 */
public final class InAppUpdaterKt {
    /**
     * 1000 * 60 * 60 * 20 = 72,000,000 ms, well within int range.
     */
    private final static int FLEXIBLE_UPDATE_DISPLAY_THRESHOLD_MILLIS = 1000 * 60 * 60 * 20; // 20 hours
}
