package fi.selbenix.maggio.library.news.styles

/**
 * How an article is shown in a feed list, from its "list_layout_style" (or "layout") field,
 * matched by upper-cased name. NONE: the feed gave no style and the article is not listed.
 * UNRECOGNIZED: a style this app does not know.
 */
enum class NewsListCellLayoutStyle {
    NONE,
    FEATURED,
    CAROUSEL_CARD,
    SMALL_GROUP_ITEM,
    UNRECOGNIZED,
}
