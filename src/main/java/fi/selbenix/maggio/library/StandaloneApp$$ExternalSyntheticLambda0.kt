/*
 * A one-argument function whose target is picked by id: 0 sends the captured NewsNetworking and a
 * NewsArticle argument to StandaloneApp.onNewsArticle, and any other id sends the captured String
 * and a BrazeUser argument to UserJavascriptInterfaceBase.
 */
package fi.selbenix.maggio.library

import com.braze.BrazeUser
import com.braze.ui.UserJavascriptInterfaceBase

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsNetworking

public class `StandaloneApp$$ExternalSyntheticLambda0`(public val captured: Any?, public val id: Int) : Function1<Any, Any?> {
    public override fun invoke(p0: Any): Any? {
        when (id) {
            0 -> return StandaloneApp.onNewsArticle(captured as NewsNetworking, p0 as NewsArticle)
            else -> return UserJavascriptInterfaceBase.`$r8$lambda$2NiHKrRUJGpVghaiQh0TFgiTlxA`(captured as String, p0 as BrazeUser)
        }
    }
}
