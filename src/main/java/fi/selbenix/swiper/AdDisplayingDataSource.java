package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

/**
 * Puts ad pages between the pages of an origin data source. Two index spaces exist: swiper indexes
 * count ad pages, origin indexes do not. The policy converts between them. The origin source,
 * delegate and swiper must be set before the swiper calls in.
 */
public class AdDisplayingDataSource implements Swiper, Swiper.DataSource, Swiper.Delegate, Swiper.DataSource.Listener {
    private final AdViewDisplayPolicy mAdViewPolicy;
    private Swiper.DataSource.Listener mDataSourceListener;

    private boolean mIsFirstAppearance = true;
    private int mLastNonAdPageIndex;
    private Swiper.DataSource mOriginDataSource;
    private Swiper.Delegate mOriginDelegate;
    private Swiper mSwiper;

    public AdDisplayingDataSource(AdViewDisplayPolicy adViewDisplayPolicy) {
        mAdViewPolicy = adViewDisplayPolicy;
    }

    @Override // fi.selbenix.swiper.Swiper.DataSource
    public View getContentForPage(int i, Context context) {
        if (mAdViewPolicy.isAdIndex(i)) {
            return mAdViewPolicy.getAdViewForPage(i, context);
        }
        return mOriginDataSource.getContentForPage(mAdViewPolicy.originIndex(i), context);
    }

    @Override // fi.selbenix.swiper.Swiper.DataSource
    public int getCurrentPageIndex() {
        // This is an origin index. While an ad page is showing, it stays at the last content page.
        return this.mLastNonAdPageIndex;
    }

    @Override // fi.selbenix.swiper.Swiper.DataSource
    public int getPageCount() {
        // Example: 10 origin pages and 2 ads give 12 swiper pages.
        return this.mOriginDataSource.getPageCount() + this.mAdViewPolicy.getAdViewCount();
    }

    public View getSwiperView() {
        Swiper swiper = this.mSwiper;
        if (swiper instanceof View) {
            return (View) swiper;
        }
        return null;
    }

    @Override // fi.selbenix.swiper.Swiper
    public void insertPage(int i) {
        this.mSwiper.insertPage(this.mAdViewPolicy.swiperIndex(i));
    }

    @Override // fi.selbenix.swiper.Swiper.DataSource.Listener
    public void onDataChanged() {
        Swiper.DataSource.Listener listener = this.mDataSourceListener;
        if (listener != null) {
            listener.onDataChanged();
        }
    }

    @Override // fi.selbenix.swiper.Swiper.DataSource
    public void onDidRemovePage(View view, int i) {
        boolean isAdIndex = this.mAdViewPolicy.isAdIndex(i);
        if (!isAdIndex) {
            this.mOriginDataSource.onDidRemovePage(view, this.mAdViewPolicy.originIndex(i));
        }
        // The policy is told about every removal, ad or not, after the origin source has handled
        // its own page.
        this.mAdViewPolicy.onRemovedPage(view, i, isAdIndex);
    }

    @Override
    public void onPageDidAppear(int i) {
        if (this.mAdViewPolicy.areAppearanceCallbacksDisabled()) {
            return;
        }
        boolean isAdIndex = this.mAdViewPolicy.isAdIndex(i);
        // The flag is read before it is cleared, so only the first page that appears is reported
        // as first. This holds whether that page is an ad or not.
        boolean z = this.mIsFirstAppearance;
        this.mIsFirstAppearance = false;
        if (!isAdIndex) {
            int originIndex = this.mAdViewPolicy.originIndex(i);
            this.mLastNonAdPageIndex = originIndex;
            this.mOriginDelegate.onPageDidAppear(originIndex);
        }
        Swiper swiper = this.mSwiper;
        if (swiper != null) {
            this.mAdViewPolicy.onPageAppeared(swiper, i, isAdIndex, z);
        }
    }

    @Override
    public void onPageDidDisappear(int i) {
        if (this.mAdViewPolicy.areAppearanceCallbacksDisabled()) {
            return;
        }
        boolean isAdIndex = this.mAdViewPolicy.isAdIndex(i);
        if (!isAdIndex) {
            this.mOriginDelegate.onPageDidDisappear(this.mAdViewPolicy.originIndex(i));
        }
        Swiper swiper = this.mSwiper;
        if (swiper != null) {
            this.mAdViewPolicy.onPageDisappeared(swiper, i, isAdIndex);
        }
    }

    @Override
    public void onPan(float f, int i, int i2) {
        int i3 = -1;
        // -1 marks an ad side. A pan between two ad pages never reaches the origin delegate.
        int originIndex = this.mAdViewPolicy.isAdIndex(i) ? -1 : this.mAdViewPolicy.originIndex(i);
        if (!this.mAdViewPolicy.isAdIndex(i2)) {
            i3 = this.mAdViewPolicy.originIndex(i2);
        }
        if (originIndex == -1 && i3 == -1) {
            return;
        }
        this.mOriginDelegate.onPan(f, originIndex, i3);
    }

    @Override // fi.selbenix.swiper.Swiper
    public void reloadData() {
        this.mLastNonAdPageIndex = 0;
        // The policy gets the new origin count before the swiper reloads, so ad positions are set
        // when the swiper asks for the page count again.
        this.mAdViewPolicy.onWillReloadData(this.mOriginDataSource.getPageCount());
        this.mSwiper.reloadData();
        this.mAdViewPolicy.onDidReloadData();
    }

    @Override // fi.selbenix.swiper.Swiper
    public void removePage(int i) {
        // Callers pass an origin index. It is converted to a swiper index so the ad pages are
        // skipped.
        this.mSwiper.removePage(this.mAdViewPolicy.swiperIndex(i));
    }

    @Override // fi.selbenix.swiper.Swiper
    public void setCurrentPageIndex(int i, boolean z) {
        int swiperIndex = this.mAdViewPolicy.swiperIndex(i);
        this.mLastNonAdPageIndex = i;
        this.mSwiper.setCurrentPageIndex(swiperIndex, z);
    }

    @Override // fi.selbenix.swiper.Swiper.DataSource
    public void setListener(Swiper.DataSource.Listener listener) {
        this.mDataSourceListener = listener;
    }

    public void setOriginDataSource(Swiper.DataSource dataSource) {
        this.mOriginDataSource = dataSource;
        // Registers this object so origin data changes are passed on to whatever listener is set
        // here.
        dataSource.setListener(this);
    }

    public void setOriginDelegate(Swiper.Delegate delegate) {
        this.mOriginDelegate = delegate;
    }

    public void setSwiper(Swiper swiper) {
        this.mSwiper = swiper;
    }
}
