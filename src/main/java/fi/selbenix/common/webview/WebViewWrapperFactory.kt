/*
 * Creates a WebViewWrapper and, when CustomWebViewUserAgentHolder returns a non-null agent, sets
 * it on the wrapped view's settings; a null keeps the WebView's default agent.
 */
package fi.selbenix.common.webview

import android.content.Context

public object WebViewWrapperFactory {
    @JvmOverloads
    public fun webViewWrapper(context: Context, url: String?, nestedScrollingEnabled: Boolean = false): WebViewWrapper {
        val wrapper = WebViewWrapper(context, url, nestedScrollingEnabled)
        val userAgent = CustomWebViewUserAgentHolder.customWebViewUserAgent()
        if (userAgent != null) {
            wrapper.view.settings.userAgentString = userAgent
        }
        return wrapper
    }
}
