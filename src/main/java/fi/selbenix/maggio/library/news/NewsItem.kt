package fi.selbenix.maggio.library.news

/**
 * One entry of a news feed's "articles" list: an article, or a banner ad slot. [NewsItemTypeDeserializer]
 * picks the concrete class from the item's layout style.
 */
interface NewsItem {
    val itemType: NewsItemType

    enum class NewsItemType {
        ARTICLE,
        AD,
    }
}
