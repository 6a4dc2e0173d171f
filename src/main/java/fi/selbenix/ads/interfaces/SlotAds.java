package fi.selbenix.ads.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.SlotAdFlight;

import java.util.Collection;

/**
 * Hands out slot ad flights. A flight that is not shown in an ad view should be invalidated.
 */
public interface SlotAds {
    /**
     * Returns null when the slot has no loaded ad to show now.
     */
    @Nullable
    SlotAdFlight nextFlightForSlot(String slot);

    /**
     * Returns the first flight found, trying the slots in order.
     */
    @Nullable
    SlotAdFlight nextFlightForSlots(String... slots);

    @Nullable
    SlotAdFlight nextFlightForSlots(@NonNull Collection<String> slots);
}
