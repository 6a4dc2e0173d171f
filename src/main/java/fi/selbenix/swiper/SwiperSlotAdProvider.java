package fi.selbenix.swiper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

/**
 * Gives a swiper the slot ad flights to show between its pages, and the views that show them.
 */
public interface SwiperSlotAdProvider {
    /**
     * Returns null when no ad should be shown.
     */
    @Nullable
    SlotAdFlight nextFlight();

    @NonNull
    AdView viewForAdFlight(@NonNull SlotAdFlight flight);
}
