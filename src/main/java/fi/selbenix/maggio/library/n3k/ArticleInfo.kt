package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle

/**
 * How an article sits in the feed's groups.
 */
enum class ArticleGrouping {
    UNGROUPED,
    INSIDE_CAROUSEL,
    INSIDE_COLLECTION,
    INSIDE_SMALL_GROUP,
}

/**
 * The kind of group a section title heads.
 */
enum class TitleType {
    CAROUSEL,
    COLLECTION,
    SMALL_LIST_GROUP,
}

/**
 * An article with its place in the feed: its group ("collection"), its index in the group and
 * in the feed, and the column the grid would put it in. Expressions read these by name.
 */
data class ArticleInfo(
    val article: NewsArticle,
    val collectionIndex: Int,
    val collectionArticleCount: Int,
    val originalIndex: Int,
    val collectionArticleIndex: Int,
    val isFirstInCollection: Boolean,
    val isLastInCollection: Boolean,
    val style: ArticleGrouping,
    val columnIndex: Int,
) : EvaluationNamespace {
    val isInsideCarousel: Boolean
        get() = style == ArticleGrouping.INSIDE_CAROUSEL

    val isInsideCollection: Boolean
        get() = style == ArticleGrouping.INSIDE_COLLECTION

    val isInsideSmallGroup: Boolean
        get() = style == ArticleGrouping.INSIDE_SMALL_GROUP

    override fun get(name: String): Any? = when (name) {
        "collectionIndex" -> collectionIndex
        "collectionArticleCount" -> collectionArticleCount
        "originalIndex" -> originalIndex
        "collectionArticleIndex" -> collectionArticleIndex
        "isFirstInCollection" -> isFirstInCollection
        "isLastInCollection" -> isLastInCollection
        "columnIndex" -> columnIndex
        "isInsideCarousel" -> isInsideCarousel
        "isInsideCollection" -> isInsideCollection
        "isInsideSmallGroup" -> isInsideSmallGroup
        else -> null
    }
}

/**
 * An article with the display item laid out for it.
 */
data class ArticleItem(
    val articleInfo: ArticleInfo,
    val displayItem: DisplayItem,
) {
    val articleId: String
        get() = articleInfo.article.publisherId
}

/**
 * A feed item with its sized display item, as the column and placement passes take them.
 */
sealed class SizedItem {
    abstract val displayItem: DisplayItem

    data class Article(val item: ArticleItem) : SizedItem() {
        override val displayItem: DisplayItem
            get() = item.displayItem
    }

    data class Title(val item: TitleItem) : SizedItem() {
        override val displayItem: DisplayItem
            get() = item.displayItem
    }

    data class BannerAd(val item: BannerAdItem) : SizedItem() {
        override val displayItem: DisplayItem
            get() = item.displayItem
    }

    val article: ArticleItem?
        get() = (this as? Article)?.item

    /**
     * Titles and banner ads always begin a group of their own.
     */
    val isFirstInGroup: Boolean
        get() = article?.articleInfo?.isFirstInCollection ?: true

    val isInsideCarousel: Boolean
        get() = article?.articleInfo?.isInsideCarousel ?: false
}

data class MinMax(val min: Double, val max: Double)

/**
 * The display items of one feed item with an id, by id, for expressions to refer to.
 */
typealias DisplayItemsById = MutableMap<String, EvaluationNamespace>

/**
 * An item held at the top or bottom of the feed's view.
 */
data class Sticky(
    val slot: Slot,
    /** Whether the feed leaves room for the item, so it covers no other item. */
    val reserveSpace: Boolean,
) {
    enum class Slot {
        TOP,
        BOTTOM,
    }
}
