package fi.selbenix.common.webview

import android.content.Context
import android.webkit.WebSettings

/** The User-Agent that the app's web views send, once the app has configured it. */
object CustomWebViewUserAgentHolder {
    private var userAgent: String? = null

    /** The WebView's own User-Agent with the app's name, version and build appended. */
    @JvmStatic
    fun configureCustomWebViewUserAgent(
        applicationContext: Context,
        richieBuildNumber: String,
        richieAppName: String?,
        richieVersionNumber: String?,
    ) {
        val defaultUserAgent = WebSettings.getDefaultUserAgent(applicationContext)
        userAgent = "$defaultUserAgent $richieAppName/$richieVersionNumber ($richieBuildNumber)"
    }

    /** Null until configured, and the WebView's default then stays. */
    @JvmStatic
    fun customWebViewUserAgent(): String? = userAgent
}
