package fi.selbenix.maggio.library.news.cache

/**
 * An article's publisher id, as NewsArticleIdentification.publisherId holds it.
 */
typealias PublisherId = String
