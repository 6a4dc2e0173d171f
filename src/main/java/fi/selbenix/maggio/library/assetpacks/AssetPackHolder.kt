/*
 * Turns font names into Typefaces: "default" or "system" give the platform default, and any other
 * name loads the font file from the current asset pack.
 */
package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface

import java.io.File

fun typeface(fontName: String, `default`: Typeface = Typeface.DEFAULT): Typeface =
    if (fontName == "default" || fontName == "system") {
        Typeface.DEFAULT
    } else {
        val file = AssetPackHolder.assetPack?.fontFile(fontName)
        // Falls back to `default` when no asset pack is set, fontFile yields null, or
        // createFromFile returns null.
        if (file != null) Typeface.createFromFile(file) ?: `default` else `default`
    }

/**
 * Unlike typeface, this returns null for a null name or missing file.
 */
fun optionalTypeface(fontName: String?): Typeface? {
    return if (fontName == null) {
        null
    } else if (fontName == "default" || fontName == "system") {
        Typeface.DEFAULT
    } else {
        val file = AssetPackHolder.assetPack?.fontFile(fontName)
        if (file != null) Typeface.createFromFile(file) else null
    }
}
