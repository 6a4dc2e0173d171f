/*
 * Answers the book library's font and colour lookups by name, reading the books configuration
 * again from the user profile on every call. A font name is first mapped to the font name set in
 * the configuration, then turned into a typeface. A colour name is mapped straight to a colour. A
 * name that is not matched, or a missing configuration, ends in null.
 */
package fi.selbenix.maggio.library.books

import android.content.Context
import android.graphics.Typeface
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.optionalTypeface

/**
 * The book library's fonts and colours from the app config's books configuration: fonts are the
 * asset pack's fonts that the configuration names, colours follow the current (light or dark)
 * theme. Names the configuration leaves out give null, the library's default.
 */
class BooksResourceProvider(
    private val context: Context,
    private val userProfile: UserProfile,
) : DataBindingValueProvider.Fonts, DataBindingValueProvider.Colors {

    /**
     * Read on each access, so a new app config applies at the next lookup without building a new
     * provider.
     */
    private val booksConfig: BooksConfig?
        get() = userProfile.appConfig?.booksConfig

    override fun font(name: String): Typeface? {
        val fonts = booksConfig?.fonts ?: return null
        // For example, "boldBody" picks fonts.boldBody. A name outside this list leaves fontName
        // null, and that null is still passed to optionalTypeface.
        val fontName = when (name) {
            "lightTitle" -> fonts.lightTitle
            "title" -> fonts.title
            "mediumTitle" -> fonts.mediumTitle
            "semiboldTitle" -> fonts.semiboldTitle
            "boldTitle" -> fonts.boldTitle
            "lightBody" -> fonts.lightBody
            "body" -> fonts.body
            "boldBody" -> fonts.boldBody
            "italicBody" -> fonts.italicBody
            "secondary" -> fonts.secondary
            "secondaryBold" -> fonts.secondaryBold
            "time" -> fonts.time
            "boldTime" -> fonts.boldTime
            else -> null
        }
        return optionalTypeface(fontName)
    }

    /**
     * Tint and separator are returned as configured. The other five colours are resolved for the
     * current light or dark theme through colorForCurrentTheme.
     */
    override fun color(name: String): Int? {
        val config = booksConfig ?: return null
        return when (name) {
            "tint" -> config.tintColor
            "separator" -> config.separatorColor
            "background" -> config.backgroundColor?.colorForCurrentTheme(context)
            "foreground" -> config.foregroundColor?.colorForCurrentTheme(context)
            "secondaryForeground" -> config.secondaryForegroundColor?.colorForCurrentTheme(context)
            "lightGray" -> config.lightGrayColor?.colorForCurrentTheme(context)
            "darkGray" -> config.darkGrayColor?.colorForCurrentTheme(context)
            else -> null
        }
    }
}
