package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

import java.util.TreeMap;

/**
 * Places slot ad pages between origin pages. The places are chosen when the swiper reloads: one
 * flight is asked from the provider for each gap after an origin page except the last, and a gap
 * that gets a flight holds an ad page. Each ad page's view is made once, on first request, and kept
 * until the next reload, so the swiper can release the page and show it again.
 */
public final class SwiperSlotAdViewPolicy implements AdViewDisplayPolicy {

    private static final class AdPage {
        final SlotAdFlight flight;
        AdView view;

        AdPage(SlotAdFlight flight) {
            this.flight = flight;
        }
    }

    private final SwiperSlotAdProvider mProvider;
    /**
     * Ad pages by swiper index, in ascending order.
     */
    private final TreeMap<Integer, AdPage> mAdPages = new TreeMap<>();
    /**
     * Set from onWillReloadData to onDidReloadData. While the swiper rebuilds its pages, the
     * indexes it reports belong partly to the old page set, so no appearance is passed on.
     */
    private boolean mIsReloading;

    public SwiperSlotAdViewPolicy(SwiperSlotAdProvider provider) {
        mProvider = provider;
    }

    @Override
    public boolean isAdIndex(int swiperIndex) {
        return mAdPages.containsKey(swiperIndex);
    }

    @Override
    public View getAdViewForPage(int swiperIndex, Context context) {
        AdPage adPage = mAdPages.get(swiperIndex);
        if (adPage.view == null) {
            adPage.view = mProvider.viewForAdFlight(adPage.flight);
        }
        return adPage.view;
    }

    @Override
    public int getAdViewCount() {
        return mAdPages.size();
    }

    @Override
    public int originIndex(int swiperIndex) {
        // Every ad page before the index moves it up by one. With ads at 2 and 5, swiper index 6
        // is origin index 4.
        return swiperIndex - mAdPages.headMap(swiperIndex).size();
    }

    @Override
    public int swiperIndex(int originIndex) {
        int swiperIndex = originIndex;
        for (int adIndex : mAdPages.keySet()) {
            if (adIndex > swiperIndex) {
                break;
            }
            swiperIndex++;
        }
        return swiperIndex;
    }

    @Override
    public boolean areAppearanceCallbacksDisabled() {
        return mIsReloading;
    }

    @Override
    public void onPageAppeared(Swiper swiper, int swiperIndex, boolean isAd, boolean isFirstAppearance) {
        if (!isAd) {
            return;
        }
        AdPage adPage = mAdPages.get(swiperIndex);
        if (adPage != null && adPage.view != null) {
            adPage.view.didAppear();
        }
    }

    @Override
    public void onPageDisappeared(Swiper swiper, int swiperIndex, boolean isAd) {
        if (!isAd) {
            return;
        }
        AdPage adPage = mAdPages.get(swiperIndex);
        if (adPage != null && adPage.view != null) {
            adPage.view.didDisappear();
        }
    }

    @Override
    public void onRemovedPage(View view, int swiperIndex, boolean isAd) {
        // An ad view is kept when the swiper releases its page, and disposed on the next reload.
    }

    @Override
    public void onWillReloadData(int originPageCount) {
        mIsReloading = true;
        releaseAdPages();
        // For 4 origin pages and flights for the first and third gap, the ads land at swiper
        // indexes 1 and 4: page, ad, page, page, ad, page.
        for (int originIndex = 0; originIndex < originPageCount - 1; originIndex++) {
            SlotAdFlight flight = mProvider.nextFlight();
            if (flight != null) {
                mAdPages.put(originIndex + 1 + mAdPages.size(), new AdPage(flight));
            }
        }
    }

    @Override
    public void onDidReloadData() {
        mIsReloading = false;
    }

    /**
     * A flight whose view was made goes back through the view's disposal; a flight never given a
     * view is invalidated directly.
     */
    private void releaseAdPages() {
        for (AdPage adPage : mAdPages.values()) {
            if (adPage.view != null) {
                adPage.view.dispose();
            } else {
                adPage.flight.invalidate();
            }
        }
        mAdPages.clear();
    }
}
