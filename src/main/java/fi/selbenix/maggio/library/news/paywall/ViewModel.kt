package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile

/**
 * What the paywall shows over one article: the [state], the meter strip texts, the asset pack
 * files of the overlays and the paywall screen, and how many free stories are left.
 */
data class ViewModel(
    val state: State,
    val meterStripText: String? = null,
    val meterStripGetAccessText: String? = null,
    val meterOverlayFile: AssetPackHtmlFile? = null,
    val paywallFile: AssetPackHtmlFile? = null,
    val paywallOverlayFile: AssetPackHtmlFile? = null,
    val freeStoriesLeft: Int,
) {
    enum class State {
        NONE,
        METER_STRIP,
        METER_OVERLAY,
        PAYWALL,
        PAYWALL_OVERLAY,
    }
}
