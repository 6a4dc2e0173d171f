/*
 * Pairs a banner ad's evaluation namespace with the display item it belongs to.
 */
package fi.selbenix.maggio.library.n3k

data class BannerAdItem(
    val bannerAdInfo: BannerAdInfo,
    val displayItem: DisplayItem,
)
