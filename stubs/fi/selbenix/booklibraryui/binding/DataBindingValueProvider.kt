// Stand-in for the book library UI module (fi.selbenix.booklibraryui), which no registry serves:
// the font and colour providers a host may give to the library screens.
package fi.selbenix.booklibraryui.binding

import android.graphics.Typeface

interface DataBindingValueProvider {
    /** A font by the library's font name ("title", "body" ...), null for the default. */
    interface Fonts {
        fun font(name: String): Typeface?
    }

    /** A colour by the library's colour name, null for the default. */
    interface Colors {
        fun color(name: String): Int?
    }
}
