/*
 * Sits between a Swiper and an origin data source and delegate, mixing ad pages from an
 * AdViewDisplayPolicy in among the origin's pages. Calls from the swiper arrive with swiper
 * indexes. The policy decides which of these are ads, and originIndex maps the rest before they
 * reach the origin. Calls made on this object as a Swiper take origin indexes and map them back
 * with swiperIndex. The origin data source, the delegate and the swiper must all be set before
 * paging or reloading starts, since most methods use them without a null check.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

public class AdDisplayingDataSource implements Swiper, Swiper.DataSource, Swiper.Delegate, Swiper.DataSource.Listener {
    private final AdViewDisplayPolicy mAdViewPolicy;
    private Swiper.DataSource.Listener mDataSourceListener;

    /**
     * Cleared by the first onPageDidAppear that gets past the disabled-callbacks check, so the
     * policy sees true only once.
     */
    private boolean mIsFirstAppearance = true;
    /**
     * Holds an origin index, so while an ad page is showing getCurrentPageIndex still reports the
     * last content page.
     */
    private int mLastNonAdPageIndex;
    private Swiper.DataSource mOriginDataSource;
    private Swiper.Delegate mOriginDelegate;
    private Swiper mSwiper;

    public AdDisplayingDataSource(AdViewDisplayPolicy adViewDisplayPolicy) {
        mAdViewPolicy = adViewDisplayPolicy;
    }

    @Override // fi.selbenix.swiper.Swiper.DataSource
    public View getContentForPage(int index, Context context) {
        // The index here is a swiper index; ad slots come from the policy and every other slot is
        // mapped to the origin's page.
        if (mAdViewPolicy.isAdIndex(index)) {
            return mAdViewPolicy.getAdViewForPage(index, context);
        }
        return mOriginDataSource.getContentForPage(mAdViewPolicy.originIndex(index), context);
    }

    @Override // fi.selbenix.swiper.Swiper.DataSource
    public int getCurrentPageIndex() {
        return this.mLastNonAdPageIndex;
    }

    @Override // fi.selbenix.swiper.Swiper.DataSource
    public int getPageCount() {
        // With 10 origin pages and 2 ad views, the swiper is told there are 12 pages.
        return this.mOriginDataSource.getPageCount() + this.mAdViewPolicy.getAdViewCount();
    }

    /**
     * Returns null when the swiper is not itself a View.
     */
    public View getSwiperView() {
        Swiper swiper = this.mSwiper;
        if (swiper instanceof View) {
            return (View) swiper;
        }
        return null;
    }

    @Override // fi.selbenix.swiper.Swiper
    public void insertPage(int index) {
        // The caller passes an origin index, which is turned into a swiper index before the swiper
        // inserts the page.
        this.mSwiper.insertPage(this.mAdViewPolicy.swiperIndex(index));
    }

    @Override // fi.selbenix.swiper.Swiper.DataSource.Listener
    public void onDataChanged() {
        // With no listener set, the change notice is dropped.
        Swiper.DataSource.Listener listener = this.mDataSourceListener;
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    @Override // fi.selbenix.swiper.Swiper.DataSource
    public void onDidRemovePage(View view, int index) {
        boolean isAdIndex = this.mAdViewPolicy.isAdIndex(index);
        // The origin only hears about its own pages, but the policy is told about every removal,
        // together with whether it was an ad.
        if (!isAdIndex) {
            this.mOriginDataSource.onDidRemovePage(view, this.mAdViewPolicy.originIndex(index));
        }
        this.mAdViewPolicy.onRemovedPage(view, index, isAdIndex);
    }

    @Override
    public void onPageDidAppear(int index) {
        if (this.mAdViewPolicy.areAppearanceCallbacksDisabled()) {
            return;
        }
        boolean isAdIndex = this.mAdViewPolicy.isAdIndex(index);
        // The flag is read before it is cleared, so only this first call passes true to the
        // policy.
        boolean isFirstAppearance = this.mIsFirstAppearance;
        this.mIsFirstAppearance = false;
        if (!isAdIndex) {
            int originIndex = this.mAdViewPolicy.originIndex(index);
            this.mLastNonAdPageIndex = originIndex;
            this.mOriginDelegate.onPageDidAppear(originIndex);
        }
        // Origin callbacks still run without a swiper, but the policy callback is skipped.
        Swiper swiper = this.mSwiper;
        if (swiper != null) {
            this.mAdViewPolicy.onPageAppeared(swiper, index, isAdIndex, isFirstAppearance);
        }
    }

    @Override
    public void onPageDidDisappear(int index) {
        if (this.mAdViewPolicy.areAppearanceCallbacksDisabled()) {
            return;
        }
        boolean isAdIndex = this.mAdViewPolicy.isAdIndex(index);
        if (!isAdIndex) {
            this.mOriginDelegate.onPageDidDisappear(this.mAdViewPolicy.originIndex(index));
        }
        Swiper swiper = this.mSwiper;
        if (swiper != null) {
            this.mAdViewPolicy.onPageDisappeared(swiper, index, isAdIndex);
        }
    }

    @Override
    public void onPan(float positionOffset, int fromIndex, int toIndex) {
        // -1 marks an ad side. From ad index 3 to a content index 4, the origin gets onPan(offset,
        // -1, originIndex(4)), and a pan between two ads is not reported at all.
        int toOriginIndex = -1;
        int fromOriginIndex = this.mAdViewPolicy.isAdIndex(fromIndex) ? -1 : this.mAdViewPolicy.originIndex(fromIndex);
        if (!this.mAdViewPolicy.isAdIndex(toIndex)) {
            toOriginIndex = this.mAdViewPolicy.originIndex(toIndex);
        }
        if (fromOriginIndex == -1 && toOriginIndex == -1) {
            return;
        }
        this.mOriginDelegate.onPan(positionOffset, fromOriginIndex, toOriginIndex);
    }

    @Override // fi.selbenix.swiper.Swiper
    public void reloadData() {
        // The position resets to the first content page. The policy gets the origin's new page
        // count before the swiper reloads and a second call after the reload ends.
        this.mLastNonAdPageIndex = 0;
        this.mAdViewPolicy.onWillReloadData(this.mOriginDataSource.getPageCount());
        this.mSwiper.reloadData();
        this.mAdViewPolicy.onDidReloadData();
    }

    @Override // fi.selbenix.swiper.Swiper
    public void removePage(int index) {
        this.mSwiper.removePage(this.mAdViewPolicy.swiperIndex(index));
    }

    @Override // fi.selbenix.swiper.Swiper
    public void setCurrentPageIndex(int index, boolean animate) {
        int swiperIndex = this.mAdViewPolicy.swiperIndex(index);
        // The stored position stays in origin indexes, while the swiper gets the mapped swiper
        // index.
        this.mLastNonAdPageIndex = index;
        this.mSwiper.setCurrentPageIndex(swiperIndex, animate);
    }

    @Override // fi.selbenix.swiper.Swiper.DataSource
    public void setListener(Swiper.DataSource.Listener listener) {
        this.mDataSourceListener = listener;
    }

    public void setOriginDataSource(Swiper.DataSource dataSource) {
        this.mOriginDataSource = dataSource;
        // Registers this object as the origin's listener, so origin data changes go through
        // onDataChanged to the listener set on this object.
        dataSource.setListener(this);
    }

    public void setOriginDelegate(Swiper.Delegate delegate) {
        this.mOriginDelegate = delegate;
    }

    public void setSwiper(Swiper swiper) {
        this.mSwiper = swiper;
    }
}
