/*
 * Turns a font name into a Typeface. Names starting with "default" (case-sensitive), plus
 * "system-italic" and "system-monospaced-digits", map to platform typefaces. Any other name is
 * loaded from the current asset pack's font file. Fonts loaded from files are kept in a static
 * cache keyed by name, so each file is read once.
 */
package fi.selbenix.maggio.library.ui.view.styles;

import android.graphics.Typeface;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.assetpacks.AssetPack;

import java.io.File;
import java.util.HashMap;

import kotlin.text.StringsKt;

public final class TypefaceFactory {
    private static final HashMap<String, Typeface> typeFaceCache = new HashMap<>();

    private static final Typeface createTypeFace(String name) {
        HashMap<String, Typeface> hashMap = typeFaceCache;
        Typeface typeface = hashMap.get(name);
        if (typeface != null) {
            return typeface;
        }
        AssetPack assetPack = Provider.INSTANCE.getStatic().getAssetPackProvider().getAssetPack();
        if (assetPack != null) {
            File fontFile = assetPack.fontFile(name);
            if (fontFile != null) {
                Typeface createFromFile = Typeface.createFromFile(fontFile);
                hashMap.put(name, createFromFile);
                return createFromFile;
            }
        }
        // This fallback is not cached, so every request for a missing font logs again and builds a
        // new typeface.
        Log.error("unable to load font file with name: " + name);
        Typeface create = Typeface.create(name, 0);
        return create;
    }

    private static final Typeface defaultTypefaceFromName(String name) {
        switch (name) {
            case "system-italic":
                Typeface create = Typeface.create("sans-serif", 2);
                return create;
            case "default-bold":
                Typeface typeface = Typeface.DEFAULT_BOLD;
                return typeface;
            case "default-monospaced-digits":
                Typeface typeface2 = Typeface.MONOSPACE;
                return typeface2;
            case "system-monospaced-digits":
                Typeface typeface3 = Typeface.MONOSPACE;
                return typeface3;
            case "default-light":
                Typeface create2 = Typeface.create("sans-serif-light", 0);
                return create2;
            case "default-thin":
                Typeface create3 = Typeface.create("sans-serif-thin", 0);
                return create3;
            // A name that starts with "default" but is not listed above, such as
            // "default-regular", gets the plain default typeface.
            default:
                break;
        }
        Typeface typeface4 = Typeface.DEFAULT;
        return typeface4;
    }

    private static final boolean isDefaultFontName(String name) {
        return StringsKt.startsWith(name, "default", false)
                || name.equals("system-italic") || name.equals("system-monospaced-digits");
    }

    public static final Typeface typefaceFromName(String name) {
        return isDefaultFontName(name) ? defaultTypefaceFromName(name) : createTypeFace(name);
    }
}
