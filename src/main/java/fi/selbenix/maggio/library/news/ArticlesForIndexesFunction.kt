/*
 * Adapts the controller's articlesForIndexes to a plain function value, forwarding each call to it
 * unchanged.
 */
package fi.selbenix.maggio.library.news

internal class ArticlesForIndexesFunction(private val controller: News3000ListController) :
    Function1<Collection<NewsListIndex>, List<NewsArticle>> {

    override fun invoke(indexes: Collection<NewsListIndex>): List<NewsArticle> {
        return controller.articlesForIndexes(indexes)
    }
}
