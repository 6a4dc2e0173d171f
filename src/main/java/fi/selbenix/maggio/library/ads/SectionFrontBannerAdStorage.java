/*
 * Keeps banner ad views keyed by UUID in a map, and every access is synchronized on the instance.
 * LinkedHashMap keeps the order of first insertion, so getValues lists the views in the order they
 * were first set. Setting an existing id replaces its view but keeps its position, and get returns
 * null for an id that has not been set.
 */
package fi.selbenix.maggio.library.ads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class SectionFrontBannerAdStorage {
    public static final int $stable = 8;
    private final Map<UUID, BannerAdView> bannerAdViews = new LinkedHashMap();

    public final void clear() {
        synchronized (this) {
            this.bannerAdViews.clear();
        }
    }

    public final BannerAdView get(UUID id) {
        BannerAdView bannerAdView;
        synchronized (this) {
            bannerAdView = this.bannerAdViews.get(id);
        }
        return bannerAdView;
    }

    /**
     * Returns a copy of the map's values taken under the lock. It does not reflect later set and
     * clear calls.
     */
    public final Collection<BannerAdView> getValues() {
        Collection<BannerAdView> collectionValues;
        synchronized (this) {
            collectionValues = new ArrayList<>(this.bannerAdViews.values());
        }
        return collectionValues;
    }

    public final void set(UUID id, BannerAdView bannerAdView) {
        synchronized (this) {
            this.bannerAdViews.put(id, bannerAdView);
        }
    }
}
