/*
 * A function object that casts its argument to FragmentPresenter and forwards it to
 * NewsArticleFragment.presenterConsumer.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.FragmentPresenter

class NewsArticleFragmentPresenterFunction : (Any?) -> Any? {
  override fun invoke(
    value: Any?,
  ): Any? = NewsArticleFragment.presenterConsumer(value as FragmentPresenter)
}
