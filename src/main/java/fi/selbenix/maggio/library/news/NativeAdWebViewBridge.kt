/*
 * Places native banner ads inside an MRAID web view in response to JSON sent from the page.
 * insertAds builds an ArticleBannerAd for each usable slot, creates a BannerAdView through the
 * provider registry, adds it hidden to the web view and loads it. When the ad reports a height,
 * the page receives the slot JSON and the size in dp through richie.sdk.newsArticleAdWasLoaded.
 * placeAd then rebuilds the same key from the slot JSON, moves the stored view to the given dp
 * coordinates and shows it. removeAds disposes and detaches the views. A share link URL set before
 * insertAds is passed to providers as the content URL.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import android.widget.AbsoluteLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.AdViewProviderOptions
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.StringKt
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.BannerAdView
import org.json.JSONObject

class NativeAdWebViewBridge(
    private val mraidWebViewWrapper: MraidWebViewWrapper
) {
    /**
     * placeAd finds a view only when the ArticleBannerAd it rebuilds from the slot JSON equals the
     * key stored here, and that key includes the slot's full JSON string.
     */
    private val ads = mutableMapOf<ArticleBannerAd, BannerAdView>()
    private var shareLinkUrl: String? = null

    private fun getAdViewProviderRegistry(): AdViewProviderRegistry? =
        Provider.async?.adViewProviderRegistry

    fun getShareLinkUrl(): String? = shareLinkUrl

    fun setShareLinkUrl(url: String?) {
        this.shareLinkUrl = url
    }

    fun insertAds(json: JSONObject) {
        // A missing or non-array "slots" value means nothing is inserted.
        val items = json.optJSONArray("slots")
            ?: return

        // A slot without an adData object or without a non-blank provider is dropped without
        // logging. The whole slot JSON is kept, and it is later sent back to the page and used in
        // the lookup key.
        val ads = (0 until items.length()).mapNotNull { index ->
            val jsonItem = items.optJSONObject(index)
                ?: return@mapNotNull null
            val slot = jsonItem.optJSONObject("adData")
                ?.toString()
                ?: return@mapNotNull null
            val provider = StringKt.ifNotNullOrBlank(jsonItem.optString("provider"))
                ?: return@mapNotNull null
            ArticleBannerAd(provider, slot, jsonItem.toString())
        }

        val context = mraidWebViewWrapper.webView.context

        // The registry is fetched again for each ad, and the ad is skipped when either the
        // registry or createAdView returns null.
        ads.forEach { ad ->
            val registry = getAdViewProviderRegistry()
                ?: return@forEach

            val adView = registry.createAdView(
                providerName = ad.provider,
                unitId = ad.adData,
                height = mraidWebViewWrapper.webView.height,
                width = mraidWebViewWrapper.webView.width,
                preload = false,
                adViewProviderOptions = AdViewProviderOptions(contentUrl = shareLinkUrl)
            ) ?: return@forEach

            val adContainer = BannerAdView(mraidWebViewWrapper.webView.context, adView, false, null)
            // Every report is forwarded to the page, zero heights included. The listener detaches
            // itself after the first positive height, so later resizes are not reported.
            adContainer.heightChangeListener = { height: Int ->
                if (height > 0) {
                    adContainer.heightChangeListener = null
                }

                val json = ad.json
                val width = Helpers.convertPixelsToDp(context, adContainer.width).toInt()
                val heightInDp = Helpers.convertPixelsToDp(context, height).toInt()
                val callback = "richie.sdk.newsArticleAdWasLoaded($json, { \"w\": $width, \"h\": $heightInDp })"

                mraidWebViewWrapper.evaluateJavascript(callback)

                Log.verbose { "Loaded ad with size (${width}, ${heightInDp}): $ad" }
            }

            // The this qualifier is needed because the local ads list shadows the field.
            this.ads[ad] = adContainer
            mraidWebViewWrapper.webView.addView(adContainer)
            adContainer.load()
            // The view stays invisible until placeAd positions it.
            adContainer.visibility = View.INVISIBLE
        }
    }

    /**
     * Coordinates arrive in dp and are converted to pixels. Any missing or unreadable field logs a
     * warning and returns without changing anything.
     */
    fun placeAd(json: JSONObject) {
        val coordinates = json.optJSONObject("coordinates")
            ?: run {
                Log.warn { "No coordinates found in json: $json" }
                return
            }
        val x = runCatching { coordinates.getDouble("x") }
            .onFailure { Log.warn(it) }
            .getOrNull()
            ?: run {
                Log.warn { "No x coordinate found in json: $coordinates" }
                return
            }
        val y = runCatching { coordinates.getDouble("y") }
            .onFailure { Log.warn(it) }
            .getOrNull()
            ?: run {
                Log.warn { "No y coordinate found in json: $coordinates" }
                return
            }

        val slot = json.optJSONObject("slot")
            ?: run {
                Log.warn { "No slot found in json: $json" }
                return
            }

        val slotData = slot.optJSONObject("adData")
            ?.toString()
            ?: run {
                Log.warn { "No adData found in json: $slot" }
                return
            }
        val slotProvider = StringKt.ifNotNullOrBlank(slot.optString("provider"))
            ?: run {
                Log.warn { "No provider found in json: $slot" }
                return
            }
        val ad = ArticleBannerAd(slotProvider, slotData, slot.toString())
        // Only ads created by insertAds, and not yet cleared by removeAds, can be placed.
        val adView = ads[ad]
            ?: run {
                Log.warn { "No adView found for ad: $ad" }
                return
            }

        val context = mraidWebViewWrapper.webView.context

        val adX = Helpers.convertDpToPixels(context, x.toFloat()).toInt()
        val adY = Helpers.convertDpToPixels(context, y.toFloat()).toInt()

        Log.verbose { "Placing ad at (${adX}, ${adY}): $ad" }

        runCatching {
            // If the container's layout params are not AbsoluteLayout params, the cast throws, the
            // warning is logged and the ad stays invisible.
            val layoutParams = adView.layoutParams as AbsoluteLayout.LayoutParams
            layoutParams.x = adX
            layoutParams.y = adY
            adView.layoutParams = layoutParams
            adView.visibility = View.VISIBLE
        }.onFailure { Log.warn(it) }
    }

    /**
     * Each view is disposed before it is detached. The map is then cleared, so later placeAd calls
     * find nothing.
     */
    fun removeAds() {
        ads.forEach {
            it.value.dispose()
            mraidWebViewWrapper.webView.removeView(it.value)
        }
        ads.clear()
    }
}
