/*
 * Opens URLs and intents on behalf of the app. URLs first pass through the analytics decorator
 * when one is set, then open in a Custom Tab when a session already exists. Otherwise the code
 * binds to the default browser's Custom Tabs service and opens the URL once it connects. The
 * external browser path tries the default browser, then the URL's own handler, and falls back to a
 * Custom Tab with external fallback turned off, so the two paths cannot call each other without
 * end. The object holds shared state: the session, the URL and context waiting for the connection,
 * and the toolbar tint.
 */
package fi.selbenix.common

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import io.sentry.android.core.SentryLogcatAdapter
import java.util.Objects

object CommonIntentLauncher {
    /**
     * Any failure to start the activity, such as no matching handler, is only logged, so callers
     * never see an exception.
     */
    @JvmStatic
    fun launchIntent(intent: Intent, context: Context) {
        runCatching {
            context.startActivity(intent)
        }.onFailure { throwable ->
            Log.warn(throwable)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun openUrl(url: String, context: Context, canFallbackToExternalBrowser: Boolean = true) {
        val urlDecoratorString = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(url)
        val uri = Uri.parse(urlDecoratorString ?: url)

        // Copied into a local so the null check holds even if the connection callback changes the
        // field meanwhile.
        val session = session
        if (session != null) {
            openUrlWithSession(session, context, uri, canFallbackToExternalBrowser)
        } else {
            bindCustomTabServiceAndOpenUrl(context, uri, canFallbackToExternalBrowser)
        }
    }

    @JvmStatic
    fun openUrlInExternalBrowser(url: String, context: Context) {
        val urlDecoratorString = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(url)
        val uri = Uri.parse(urlDecoratorString ?: url)

        val nonCustomTabsIntent = Intent(Intent.ACTION_VIEW, uri)
        val packageManager = context.packageManager

        val defaultBrowser = packageManager.resolveActivity(
            Intent(Intent.ACTION_VIEW, Objects.requireNonNull(Uri.parse("https://"))),
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        // Pinning the intent to that browser's package keeps other apps, including this one, from
        // catching the link.
        if (defaultBrowser != null && defaultBrowser.activityInfo != null && defaultBrowser.activityInfo.packageName != null) {
            nonCustomTabsIntent.setPackage(defaultBrowser.activityInfo.packageName)
        }
        try {
            Log.debug { "Trying with default browser" }
            context.startActivity(nonCustomTabsIntent)
        } catch (e: ActivityNotFoundException) {
            // The user does not have a default browser set so the default browser chooser will show - no custom tabs.
            nonCustomTabsIntent.setPackage(null)
            // With no default browser, the package is cleared and the URL's own handler is looked
            // up instead.
            Log.debug { "Fallback to default handler" }
            val defaultApp = packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, uri), PackageManager.MATCH_DEFAULT_ONLY)
            val packageName = defaultApp?.activityInfo?.packageName
            // If this app would handle the URL, launching it would just reopen the app, so a
            // Custom Tab is used with fallback off.
            if (packageName == context.packageName) {
                Log.debug { "The URL would be opened by this app, trying custom tab instead" }
                openUrl(url, context, canFallbackToExternalBrowser = false)
            } else {
                Log.debug { "No handler found for intent, trying default handler, uri: $uri" }
                // The unpinned intent may show the system chooser; failure is only logged.
                runCatching {
                    context.startActivity(nonCustomTabsIntent)
                }.onFailure {
                    Log.warn(it)
                }
            }
        } catch (e: Exception) {
            // Any other launch error goes to a Custom Tab with fallback off, so a failure there
            // cannot re-enter this method.
            Log.debug { "Fallback to custom tab" }
            openUrl(url, context, canFallbackToExternalBrowser = false)
        }
    }

    private fun bindCustomTabServiceAndOpenUrl(context: Context, url: Uri, canFallbackToExternalBrowser: Boolean) {
        // Modified version of CustomTabsClient.bindCustomTabsService
        val packageManager = context.packageManager
        val candidates = emptyList<String>().toMutableList()
        val defaultViewHandlerIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
        val defaultViewHandlerInfo = packageManager.resolveActivity(defaultViewHandlerIntent, 0)
        if (defaultViewHandlerInfo != null) {
            val defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName
            candidates.add(defaultViewHandlerPackageName)
        }
        val intent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)

        var packageName: String? = null
        for (candidate in candidates) {
            intent.setPackage(candidate)
            val resolveInfo = packageManager.resolveService(intent, 0)
            if (resolveInfo != null) {
                packageName = candidate
                break
            }
        }
        // From Android 11, package visibility rules can hide browsers, so a missing package there
        // also logs a hint about the manifest queries element.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (packageName == null) {
                SentryLogcatAdapter.w(
                    "CustomTabsClient",
                    "Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest." +
                        " See the docs for CustomTabsClient#getPackageName.",
                )
            }
        }

        if (packageName == null) {
            Log.warn { "Custom tabs are not available" }
            openUrlInExternalBrowserIfAllowed(url, context, canFallbackToExternalBrowser)
        } else {
            // The URL and context wait here for the service callback; a second call before
            // connection overwrites them, so only the latest URL opens.
            pendingUrl = url
            this.context = context
            CustomTabsClient.bindCustomTabsService(context.applicationContext, packageName, connection)
        }
    }

    /**
     * Zero means no tint; openUrlWithSession passes null to buildIntent in that case.
     */
    private var customTabsTintColor = 0
    private var context: Context? = null
    private var pendingUrl: Uri? = null
    private var session: CustomTabsSession? = null
    /**
     * On connect the browser is warmed up and a session made; the waiting URL is opened with
     * fallback allowed whatever the original call asked. The waiting URL and context are cleared
     * only when a session was created.
     */
    private val connection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            client.warmup(0L)
            val newSession = client.newSession(CustomTabsCallback())

            if (newSession != null) {
                session = newSession
                val pendingUrl = pendingUrl
                val context = context
                if (pendingUrl != null && context != null) {
                    openUrlWithSession(newSession, context, pendingUrl, canFallbackToExternalBrowser = true)
                }
                CommonIntentLauncher.pendingUrl = null
                CommonIntentLauncher.context = null
            }
        }

        // Clearing the session makes the next openUrl bind again.
        override fun onServiceDisconnected(name: ComponentName) {
            session = null
        }
    }

    /**
     * The flag is false only on calls that came from the external browser path, which stops a loop
     * between the two paths.
     */
    private fun openUrlInExternalBrowserIfAllowed(uri: Uri, context: Context, canFallbackToExternalBrowser: Boolean) {
        if (canFallbackToExternalBrowser) {
            openUrlInExternalBrowser(uri.toString(), context)
        } else {
            Log.warn { "Not allowing fallback to external browser as that would cause an infinite loop" }
        }
    }

    /**
     * Starting the tab can fail, for example when the browser is gone; the URL then goes to the
     * external browser if allowed.
     */
    private fun openUrlWithSession(session: CustomTabsSession, context: Context, uri: Uri, canFallbackToExternalBrowser: Boolean) {
        val intent = buildIntent(session, customTabsTintColor.takeIf { it != 0 })
        try {
            intent.intent.data = uri
            context.startActivity(intent.intent, intent.startAnimationBundle)
        } catch (e: Exception) {
            openUrlInExternalBrowserIfAllowed(uri, context, canFallbackToExternalBrowser)
        }
    }

    private fun buildIntent(session: CustomTabsSession, toolbarColor: Int?): CustomTabsIntent {
        val builder = CustomTabsIntent.Builder(session)
        if (toolbarColor != null) {
            builder.setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder().setToolbarColor(toolbarColor).build(),
            )
        }
        return builder.build()
    }

    /**
     * Affects only tabs opened after this call.
     */
    fun configureCommonIntentLauncher(customTabsTintColor: Int) {
        this.customTabsTintColor = customTabsTintColor
    }
}
