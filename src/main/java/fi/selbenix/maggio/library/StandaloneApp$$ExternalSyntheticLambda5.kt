/*
 * A one-argument function holding two captured values, picked by id: 0 calls
 * StandaloneApp.createNewsFeedProvider with the AppConfig, the NewsFeedProviderFactory and a URL
 * argument, and any other id passes two captured Strings and a BrazeUser to
 * AddToCustomAttributeArrayStep.
 */
package fi.selbenix.maggio.library

import com.braze.BrazeUser
import com.braze.ui.actions.brazeactions.steps.AddToCustomAttributeArrayStep

import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory

import java.net.URL

public class `StandaloneApp$$ExternalSyntheticLambda5`(public val id: Int, public val first: Any?, public val second: Any?) : Function1<Any, Any?> {
    public override fun invoke(p0: Any): Any? {
        when (id) {
            0 -> return StandaloneApp.createNewsFeedProvider(first as AppConfig, second as NewsFeedProviderFactory, p0 as URL)
            else -> return AddToCustomAttributeArrayStep.`$r8$lambda$vDis8BtkbRHJG_lrfm3CBzxnxAI`(first as String, second as String, p0 as BrazeUser)
        }
    }
}
