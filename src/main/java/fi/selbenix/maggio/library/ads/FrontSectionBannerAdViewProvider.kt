/*
 * Keeps one BannerAdView per banner id in the shared storage, building views through the provider
 * callback when none is cached. The adsAreVisible flag drives their lifecycle: switching it on
 * loads the banners in visible positions, and switching it off disposes every view and then
 * preloads them all again. Any view handed out while the flag is on is loaded at once.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import kotlin.properties.Delegates

internal class FrontSectionBannerAdViewProvider(
    private val context: Context,
    private val adViewProvider: (providerId: String, availableWidth: AdViewAvailableWidth, adData: String) -> AdViewContainer?,
    val bannerAdViews: FrontSectionBannerAdStorage,
) {
    /**
     * The observer acts only on a real change, so setting the same value again neither reloads nor
     * disposes anything.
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

    internal fun loadAdsIntoVisibleBanners() {
        bannerAdViews.values
            .filter { it.isInAVisiblePosition() }
            .forEach(BannerAdView::load)
    }

    internal fun preloadCurrentBanners() {
        bannerAdViews.values.forEach(BannerAdView::preload)
    }

    /**
     * A cached view for the id wins; otherwise the provider is asked with the measured width, and
     * a null container returns null and caches nothing.
     */
    fun bannerViewForBanner(
        bannerAd: NewsBannerAd,
        availableWidth: Double,
    ): BannerAdView? = (bannerAdViews[bannerAd.id] ?: adViewProvider(
        bannerAd.adProvider,
        AdViewAvailableWidth.CalculateWidth(availableWidth),
        bannerAd.adData ?: "",
    )?.let { BannerAdView(context, it, false, null) }
        ?.also { bannerAdViews[bannerAd.id] = it })
        ?.also { if (adsAreVisible) it.load() }

    fun invalidate() = bannerAdViews.values.forEach(BannerAdView::dispose)

    fun invalidateWithoutResizeCallbacks() = bannerAdViews.values.forEach(BannerAdView::invalidateBanner)

    fun preloadAds(bannerAds: List<NewsBannerAd>) {
        bannerAds.forEach { bannerAd ->
            bannerAdViews[bannerAd.id]?.preload() ?: adViewProvider(
                bannerAd.adProvider,
                AdViewAvailableWidth.Preload,
                bannerAd.adData ?: "",
            )?.let {
                BannerAdView(context, it, false, null).also { view ->
                    bannerAdViews[bannerAd.id] = view
                    view.preload()
                }
            }
        }
    }
}
