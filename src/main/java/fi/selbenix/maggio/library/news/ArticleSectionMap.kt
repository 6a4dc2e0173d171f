/*
 * Finds which section holds an article ID.
 */
package fi.selbenix.maggio.library.news

class ArticleSectionMap(
    private val map: Map<String, Set<String>> // Map of sections to the articles they contain
) {
    companion object {
        fun empty() = ArticleSectionMap(emptyMap())
    }

    /**
     * Scans every section's set and returns the first match in map iteration order, or null if no
     * section holds the article.
     */
    fun sectionForArticle(article: String): String? {
        for ((section, items) in map) {
            if (items.contains(article)) {
                return section
            }
        }
        return null
    }
}
