/*
 * Pairs an article with its computed layout, its row start and its sticky settings.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedArticle(
    val articleItem: ArticleItem,
    val positionedItem: PositionedItem,
    val startsNewRow: Boolean,
    val sticky: Sticky?,
) {
    val isInsideCarousel: Boolean
        get() = articleItem.articleInfo.isInsideCarousel
}
