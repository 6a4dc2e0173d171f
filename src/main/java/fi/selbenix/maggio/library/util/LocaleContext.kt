/*
 * Resolves strings and resources through a context whose configuration carries a chosen locale.
 * The init block builds that context once, and every getter then delegates to it.
 */
package fi.selbenix.maggio.library.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

import fi.selbenix.common.Log

import java.util.Locale

/**
 * A context wrapper combining a locale and a context to produce localized Strings.
 */
@SuppressLint("AppBundleLocaleChanges")
internal class LocaleContext(context: Context, locale: Locale?) {
    private val context: Context
    val locale: Locale

    init {
        if (locale != null) {
            // The new Configuration sets only the locale, and createConfigurationContext returns a
            // separate context for it, leaving the given context unchanged.
            val configuration = Configuration()
            configuration.setLocale(locale)
            this.context = context.createConfigurationContext(configuration)
            this.locale = locale
        } else {
            /*
             * Fall back to the given context and the root locale
             */
            Log.debug("Operating system too old or no locale given, using Context that was used for configuration.")
            this.context = context
            // With no locale, locale reports Locale.ROOT, while strings still come from the given
            // context's own configuration.
            this.locale = Locale.ROOT
        }
    }

    val resources: Resources
        get() = context.resources

    fun getString(resourceId: Int): String {
        return context.getString(resourceId)
    }

    fun getString(resourceId: Int, vararg formatArgs: Any?): String {
        return context.getString(resourceId, *formatArgs)
    }
}
