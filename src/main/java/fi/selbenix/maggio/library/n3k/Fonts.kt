/*
 * Turns a text style (family name, style, weight, size) into a FontDescriptor that wraps an
 * Android Typeface. Three reserved family names map to system sans-serif or monospace typefaces.
 * Any other name is looked up in the families from the layout specification, and the matching
 * source file is loaded from the current asset pack. Both kinds of typeface share one concurrent
 * cache keyed by TypefaceKey, so repeated lookups reuse the same Typeface. A missing family or
 * source yields null.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.FontFamily
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TextStyleValue
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import java.util.concurrent.ConcurrentHashMap

data class Fonts(
    val families: List<FontFamily>,
) {
    companion object {
        fun make(specification: LayoutSpecification): Fonts {
            return Fonts(families = specification.fonts)
        }

        const val TEXT_SIZE_MULTIPLIER_NAME = "textSizeMultiplier"
    }

    fun fontDescriptor(
        textStyleValue: TextStyleValue,
        size: Double,
    ): FontDescriptor? {
        return fontDescriptor(textStyleValue.family, textStyleValue.style, textStyleValue.weight, size)
    }

    private val typefaceCache = ConcurrentHashMap<TypefaceKey, Typeface>()

    private fun createTypeface(key: TypefaceKey): Typeface {
        // A cache hit returns without reading the asset pack at all.
        val cachedTypeface = typefaceCache[key]
        if (cachedTypeface != null) {
            return cachedTypeface
        }
        val fontFile = assetPack?.fontFile(key.name)
        if (fontFile != null) {
            val typeface = Typeface.createFromFile(fontFile)
            typefaceCache[key] = typeface
            return typeface
        }
        // The name-based fallback is not cached, so each later lookup for this key checks the
        // asset pack again and logs again.
        Log.error("unable to load font file with name: $key")
        return Typeface.create(key.name, Typeface.NORMAL)
    }

    /**
     * Read from the Provider on every access, so later uncached loads use whichever asset pack is
     * current, while typefaces already cached are kept.
     */
    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    private fun systemFont(typeface: Typeface, flags: Int, weight: Int, size: Double) =
        FontDescriptor(systemTypeface(typeface, flags, weight), size)

    @Suppress("MagicNumber")
    private fun systemTypeface(typeface: Typeface, flags: Int, weight: Int): Typeface {
        val isItalic = flags and Typeface.ITALIC != 0
        // Weights above 500 count as bold, so 600 is bold and 500 is not; this matters only on the
        // pre-28 branch below.
        val isBold = weight > 500

        // Any base typeface other than MONOSPACE, including DEFAULT, is cached under "sans-serif".
        val baseName = if (typeface == Typeface.MONOSPACE) "monospace" else "sans-serif"
        val key = TypefaceKey(baseName, weight, if (isItalic) FontStyle.ITALIC else FontStyle.NORMAL)
        val cachedTypeface = typefaceCache[key]
        if (cachedTypeface != null) {
            return cachedTypeface
        }

        val createdTypeface = if (Build.VERSION.SDK_INT < 28) {
            // setting font weight to any other than Bold or Regular doesn't work prior Android P (meaning SDK 28), so let's
            // use closest approximation here
            val style = when {
                isBold && isItalic -> Typeface.BOLD_ITALIC
                isBold -> Typeface.BOLD
                isItalic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
            Typeface.create("sans-serif", style)
        } else {
            // From SDK 28 on, the exact weight (1 to 1000) and the italic flag are applied to the
            // base typeface.
            Typeface.create(typeface, weight, isItalic)
        }
        typefaceCache[key] = createdTypeface

        return createdTypeface
    }

    fun fontDescriptor(
        family: String,
        style: FontStyle,
        weight: Int,
        fontSize: Double,
    ): FontDescriptor? {
        // The style argument is ignored for the reserved names, so italics for system fonts come
        // only from "system-italic".
        return when (family) {
            "system" ->
                systemFont(Typeface.DEFAULT, Typeface.NORMAL, weight, fontSize)
            "system-italic" ->
                systemFont(Typeface.DEFAULT, Typeface.ITALIC, weight, fontSize)
            "system-monospaced-digits" ->
                systemFont(Typeface.MONOSPACE, Typeface.NORMAL, weight, fontSize)
            else ->
                families
                    .firstOrNull { it.familyName == family }
                    ?.let { fontFamily ->
                        fontFamily.sources
                            .firstOrNull { it.style == style && it.weight == weight }
                            ?.let { fontSource ->
                                val typeface = createTypeface(
                                    TypefaceKey(fontSource.file, fontSource.weight, fontSource.style),
                                )

                                FontDescriptor(typeface, fontSize)
                            }
                    }
        }
    }
}
