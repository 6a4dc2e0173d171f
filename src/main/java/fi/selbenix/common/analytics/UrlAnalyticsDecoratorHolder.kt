package fi.selbenix.common.analytics

import android.net.Uri
import fi.selbenix.common.interfaces.AnalyticsContextProvider

/** Holds the app's URL decorator once analytics is configured. */
object UrlAnalyticsDecoratorHolder {
    private var decorator: UrlAnalyticsDecorator? = null

    @JvmStatic
    fun configureUrlAnalyticsDecorator(contextProvider: AnalyticsContextProvider) {
        decorator = UrlAnalyticsDecorator(contextProvider)
    }

    /** Null until analytics is configured. */
    @JvmStatic
    fun decorator(): UrlAnalyticsDecorator? = decorator
}

/** Carries the analytics context over to the web pages that the app opens. */
class UrlAnalyticsDecorator(private val contextProvider: AnalyticsContextProvider) {
    /**
     * Adds each context attribute as a query parameter, unless the URL already has one of that
     * name. Null for a URL that is not http or https, so callers keep their own.
     */
    fun decorateUrl(url: String): String? {
        val uri = Uri.parse(url)
        if (uri.scheme != "http" && uri.scheme != "https") return null
        val builder = uri.buildUpon()
        contextProvider.analyticsContext().orEmpty().toSortedMap().forEach { (key, value) ->
            if (uri.getQueryParameter(key) == null) builder.appendQueryParameter(key, value.toString())
        }
        return builder.build().toString()
    }
}
