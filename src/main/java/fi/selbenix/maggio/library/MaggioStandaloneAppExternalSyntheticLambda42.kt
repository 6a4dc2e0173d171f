/*
 * A stateless one-argument callback that casts its input to NewsNetworkingArticleData and returns
 * the result of an app handler.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsNetworkingArticleData

class `MaggioStandaloneApp$$ExternalSyntheticLambda42` : Function1<Any?, Any?> {

    override fun invoke(input: Any?): Any? {
        return MaggioStandaloneApp.`$r8$lambda$otXxVqNGcGP9E9ZncsymgSWGN7Y`(input as NewsNetworkingArticleData)
    }
}
