/*
 * Wraps four kinds of positioned list content in one sealed type, so a single list can hold them
 * all and reach each one's PositionedItem uniformly.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Defines the various kinds of items that can be laid out in lists
 */
public sealed class ListPositionedItem {
    public data class Article(val positionedArticle: PositionedArticle) : ListPositionedItem()
    public data class SectionTitle(val title: PositionedSectionTitle) : ListPositionedItem()
    public data class BannerAd(val bannerAd: PositionedBannerAd) : ListPositionedItem()
    public data class EmptyVerticalSpace(
        val emptyVerticalSpace: PositionedEmptyVerticalSpace
    ) : ListPositionedItem()

    /**
     * Null for every kind but Article.
     */
    public val article: PositionedArticle?
        get() = (this as? Article)?.positionedArticle

    /**
     * The when is exhaustive, so any new subclass must be mapped here before the code compiles.
     */
    public val positionedItem: PositionedItem
        get() =
            when (this) {
                is Article -> positionedArticle.positionedItem
                is SectionTitle -> title.positionedItem
                is BannerAd -> bannerAd.positionedItem
                is EmptyVerticalSpace -> emptyVerticalSpace.positionedItem
            }
}
