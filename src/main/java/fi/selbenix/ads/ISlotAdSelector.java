package fi.selbenix.ads;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Chooses which slot ad to show next. The choice depends on the selector's state, which can be
 * read for saving and set back when loading.
 */
public interface ISlotAdSelector {
    void adDidDisplay(String adIdentifier, String slotName);

    void adDidNotDisplay(String adIdentifier, String slotName);

    /**
     * Marks the ad as loaded, so the selector may choose it.
     */
    void enableAd(String identifier);

    /**
     * Returns the chosen ad for the slot as JSON text, or null.
     */
    @Nullable
    String getAd(String slot);

    /**
     * Returns every ad the selector may choose, or null when the list cannot be read.
     */
    @Nullable
    List<SlotAdInfo> getAdList();

    @Nullable
    String getState();

    void setState(String state);

    /**
     * Frees the selector's resources. It does nothing after this.
     */
    void release();
}
