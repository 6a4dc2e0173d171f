/*
 * A zero-argument function object that dispatches on kind. Kind 0 builds the fragment's article
 * from the Context in second and the feed article in first, and any other kind has the coordinator
 * handle the UUID.
 */
package fi.selbenix.maggio.library.news

import android.content.Context

import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator

import java.util.UUID

class NewsArticleFragmentSupplier(
  private val kind: Int,
  private val first: Any,
  private val second: Any,
) : () -> Any? {
  override fun invoke(): Any? =
    when (kind) {
      0 -> NewsArticleFragment.articleSupplier(second as Context, first as NewsArticleFeedArticle)
      else -> (first as IssueDownloadCoordinator).handleIssueUuid(second as UUID)
    }
}
