/*
 * A single function object that dispatches on kind. Kind 0 passes a set of article events to
 * NewsArticleFragment.consumeEntries, and any other kind hands a string to CatalogDatabase.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.editions.internal.provider.CatalogDatabase

class NewsArticleFragmentConsumer(
  private val first: Any,
  private val kind: Int,
) : (Any?) -> Any? {
  override fun invoke(
    value: Any?,
  ): Any? =
    when (kind) {
      0 -> NewsArticleFragment.consumeEntries(first as NewsArticleFragment, value as Set<NewsArticleFragmentArticles.Event>)
      else -> CatalogDatabase.handleCatalogString(first as CatalogDatabase, value as String)
    }
}
