/*
 * Resolves a font name to a Typeface from the asset pack currently held by
 * Provider.static.assetPackProvider. The names "system" and "default" always map to
 * Typeface.DEFAULT. Any other name is loaded from the pack's font file. When nothing loads,
 * typeface returns the given fallback and optionalTypeface returns null.
 */
package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface

import fi.selbenix.maggio.library.Provider

fun typeface(name: String, typeface: Typeface = Typeface.DEFAULT): Typeface {
    if (name == "system" || name == "default") {
        return Typeface.DEFAULT
    }

    // Each call creates a new Typeface from the file, and nothing here caches it.
    var returnTypeface: Typeface? = Provider.static.assetPackProvider.assetPack?.fontFile(name)?.let {
        Typeface.createFromFile(it)
    }

    if (returnTypeface != null) {
        return returnTypeface
    } else {
        return typeface
    }
}

fun optionalTypeface(name: String?): Typeface? {
    if (name == null) {
        return null
    }

    if (name == "system" || name == "default") {
        return Typeface.DEFAULT
    }

    return Provider.static.assetPackProvider.assetPack?.fontFile(name)?.let {
        Typeface.createFromFile(it)
    }
}
