package fi.selbenix.ads.interfaces;

import androidx.annotation.Nullable;

import fi.selbenix.ads.Ad;

import java.io.File;

/**
 * Gives access to loaded ads.
 */
public interface AdLoading {
    /**
     * Returns the ad with the identifier in the container directory, or null when it is not loaded.
     */
    @Nullable
    Ad getAd(String adIdentifier, File containerDir);
}
