package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

/**
 * Decides where ad pages sit among the pages of an origin data source. Swiper indexes count ad
 * pages, origin indexes do not. {@link AdDisplayingDataSource} asks the policy to convert between
 * them and tells it about every page change.
 */
public interface AdViewDisplayPolicy {
    boolean isAdIndex(int swiperIndex);

    /**
     * The swiper index must be an ad index.
     */
    View getAdViewForPage(int swiperIndex, Context context);

    int getAdViewCount();

    /**
     * The swiper index must not be an ad index.
     */
    int originIndex(int swiperIndex);

    int swiperIndex(int originIndex);

    /**
     * While true, page appearances are not reported to the origin delegate or to the policy.
     */
    boolean areAppearanceCallbacksDisabled();

    void onPageAppeared(Swiper swiper, int swiperIndex, boolean isAd, boolean isFirstAppearance);

    void onPageDisappeared(Swiper swiper, int swiperIndex, boolean isAd);

    void onRemovedPage(View view, int swiperIndex, boolean isAd);

    /**
     * Called before the swiper reloads, with the origin page count it is going to show.
     */
    void onWillReloadData(int originPageCount);

    void onDidReloadData();
}
