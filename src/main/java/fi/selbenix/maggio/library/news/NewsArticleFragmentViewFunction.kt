/*
 * A function object that casts its argument to View for NewsArticleFragment.viewConsumer.
 */
package fi.selbenix.maggio.library.news

import android.view.View

class NewsArticleFragmentViewFunction : (Any?) -> Any? {
  override fun invoke(
    value: Any?,
  ): Any? = NewsArticleFragment.viewConsumer(value as View)
}
