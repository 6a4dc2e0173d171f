package fi.selbenix.maggio.library.n3k

/**
 * Pairs a banner ad item with its computed layout position.
 */
internal data class PositionedBannerAd(
    val bannerAdItem: BannerAdItem,
    val positionedItem: PositionedItem,
)
