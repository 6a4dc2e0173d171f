package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import kotlin.properties.Delegates

/**
 * The banner ads of a section front: one [BannerAdView] per banner id, kept in [bannerAdViews], so
 * that a banner scrolled out and back shows the same ad. [adViewProvider] makes an ad view from the
 * banner's ad provider id, the width available for it, its ad data and its static height.
 */
class SectionFrontBannerAdViewProvider(
    private val context: Context,
    private val adViewProvider: (
        providerId: String,
        availableWidth: AdViewAvailableWidth,
        adData: String,
        staticHeight: Double?,
    ) -> AdViewContainer?,
    sectionFrontAdStorage: SectionFrontBannerAdStorage,
) {
    val bannerAdViews: SectionFrontBannerAdStorage = sectionFrontAdStorage

    /**
     * Acts only on a real change: showing loads banners in visible positions, while hiding
     * disposes every view and then preloads them again.
     */
    var adsAreVisible: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (newValue != oldValue) {
            if (newValue) {
                loadAdsIntoVisibleBanners()
            } else {
                invalidate()
                preloadCurrentBanners()
            }
        }
    }

    private fun loadAdsIntoVisibleBanners() {
        bannerAdViews.values.toList()
            .filter { it.isInAVisiblePosition() }
            .forEach(BannerAdView::load)
    }

    private fun preloadCurrentBanners() {
        bannerAdViews.values.toList().forEach(BannerAdView::preload)
    }

    /**
     * Reuses the stored view for this banner id, or builds and stores one. The view is loaded only
     * while ads are visible. Returns null if the provider gives no ad view.
     */
    fun bannerViewForBanner(
        bannerAd: NewsBannerAd,
        availableWidth: Double,
    ): BannerAdView? = (bannerAdViews[bannerAd.id] ?: newBannerView(bannerAd, AdViewAvailableWidth.CalculateWidth(availableWidth))
        ?.also { bannerAdViews[bannerAd.id] = it })
        ?.also { if (adsAreVisible) it.load() }

    fun invalidate() = bannerAdViews.values.toList().forEach(BannerAdView::dispose)

    fun invalidateWithoutResizeCallbacks() = bannerAdViews.values.toList().forEach(BannerAdView::invalidateBanner)

    /**
     * A stored view is preloaded; otherwise a view is built with preload width, stored and
     * preloaded.
     */
    fun preloadAds(bannerAds: List<NewsBannerAd>) {
        bannerAds.forEach { bannerAd ->
            bannerAdViews[bannerAd.id]?.preload() ?: newBannerView(bannerAd, AdViewAvailableWidth.Preload)?.let { view ->
                bannerAdViews[bannerAd.id] = view
                view.preload()
            }
        }
    }

    private fun newBannerView(bannerAd: NewsBannerAd, availableWidth: AdViewAvailableWidth): BannerAdView? =
        adViewProvider(bannerAd.adProvider, availableWidth, bannerAd.adData ?: "", bannerAd.staticHeight)
            ?.let { BannerAdView(context, it, false, null) }
}
