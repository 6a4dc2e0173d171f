package fi.selbenix.maggio.library.news.analytics

/** How the reader gets at news articles, as the analytics "AccessLevel" attribute names it. */
enum class NewsEventAccessLevel(val analyticsValue: String) {
    METERED_ACCESS("metered_access"),
    NO_ACCESS("no_access"),
}
