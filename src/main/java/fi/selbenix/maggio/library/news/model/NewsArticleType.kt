package fi.selbenix.maggio.library.news.model

/**
 * The article's "type" field, matched by upper-cased name; anything else reads as NORMAL.
 */
enum class NewsArticleType {
    NORMAL,
    FEATURE,
}
