package fi.selbenix.editions.internal.ads;

/**
 * Where the e-paper reader's ads come from: PREPLACED ads are pages inside the issue package,
 * DYNAMIC ads are inserted between spreads by the reader at reading time.
 */
public enum EpaperAdPlacementMode {
    PREPLACED,
    DYNAMIC
}
