/*
 * Maps a view size to portrait or landscape, each with a lowercase description.
 */
package fi.selbenix.editions.reader.editions.analytics

import android.graphics.PointF

enum class EditionsReaderOrientation(val description: String) {
    Portrait("portrait"),
    Landscape("landscape"),

    ;

    companion object {
        fun fromSize(size: PointF): EditionsReaderOrientation {
            // The comparison is strict, so a square 800×800 size counts as Landscape.
            val isPortrait = size.x < size.y
            return if (isPortrait) {
                Portrait
            } else {
                Landscape
            }
        }
    }
}
