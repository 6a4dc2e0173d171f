/*
 * Holds the colors, flags and raw close-mode text that set how the article browser and paymeter
 * are drawn, and carries them between Android components as a Parcel. writeToParcel and
 * createFromParcel walk the same ten fields in the same order, so the two must always change
 * together. Booleans travel as ints, and the close mode stays as text until articleCloseMode is
 * read.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.model.ArticleCloseMode

data class NewsArticlesDisplayConfiguration(
    val articleBrowserBackgroundColor: ColorGroup,
    val articleBrowserTintColor: ColorGroup,
    val articleBrowserForegroundColor: ColorGroup,
    val articleBrowserDividerColor: ColorGroup,
    val showArticleCounter: Boolean,
    val paymeterBackgroundColor: ColorGroup,
    val paymeterTextColor: ColorGroup,
    val articleCloseModeRawValue: String,
    val allowWebViewUserZoom: Boolean,
    val ignoreSystemTextSize: Boolean,
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Field order here is the wire format: createFromParcel reads back positionally, so inserting
     * or reordering a write without the matching read shifts every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeParcelable(articleBrowserBackgroundColor, flags)
        writeParcelable(articleBrowserTintColor, flags)
        writeParcelable(articleBrowserForegroundColor, flags)
        writeParcelable(articleBrowserDividerColor, flags)
        // Encoded as 1 or 0 because the read side treats any nonzero int as true.
        writeInt(if (showArticleCounter) 1 else 0)
        writeParcelable(paymeterBackgroundColor, flags)
        writeParcelable(paymeterTextColor, flags)
        writeString(articleCloseModeRawValue)
        writeInt(if (allowWebViewUserZoom) 1 else 0)
        writeInt(if (ignoreSystemTextSize) 1 else 0)
    }

    /**
     * Parsed on every access, not at construction: the raw text is uppercased and passed to
     * valueOf, which throws IllegalArgumentException when no constant matches, so a bad value only
     * fails when this property is first read.
     */
    val articleCloseMode: ArticleCloseMode
        get() = ArticleCloseMode.valueOf(articleCloseModeRawValue.uppercase())

    companion object CREATOR : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsArticlesDisplayConfiguration = with(parcel) {
            // The class's own loader is handed over so the ColorGroup creator can be found; the !!
            // throws if a null was written in this slot.
            val articleBrowserBackgroundColor = readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!
            val articleBrowserTintColor = readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!
            val articleBrowserForegroundColor = readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!
            val articleBrowserDividerColor = readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!
            val showArticleCounter = readInt() != 0
            val paymeterBackgroundColor = readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!
            val paymeterTextColor = readParcelable<ColorGroup>(NewsArticlesDisplayConfiguration::class.java.classLoader)!!
            // A null string here throws at once, matching the non-null constructor parameter.
            val articleCloseModeRawValue = readString()!!
            val allowWebViewUserZoom = readInt() != 0
            val ignoreSystemTextSize = readInt() != 0

            NewsArticlesDisplayConfiguration(
                articleBrowserBackgroundColor,
                articleBrowserTintColor,
                articleBrowserForegroundColor,
                articleBrowserDividerColor,
                showArticleCounter,
                paymeterBackgroundColor,
                paymeterTextColor,
                articleCloseModeRawValue,
                allowWebViewUserZoom,
                ignoreSystemTextSize
            )
        }

        override fun newArray(size: Int): Array<NewsArticlesDisplayConfiguration?> = arrayOfNulls(size)
    }
}
