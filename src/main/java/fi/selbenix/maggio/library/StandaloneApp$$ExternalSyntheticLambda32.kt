/*
 * Casts the argument to NewsNetworkingArticleData and returns what StandaloneApp.onNewsArticleData
 * makes of it.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsNetworkingArticleData

public class `StandaloneApp$$ExternalSyntheticLambda32`() : Function1<Any, Any?> {
    public override fun invoke(p0: Any): Any? {
        return StandaloneApp.onNewsArticleData(p0 as NewsNetworkingArticleData)
    }
}
