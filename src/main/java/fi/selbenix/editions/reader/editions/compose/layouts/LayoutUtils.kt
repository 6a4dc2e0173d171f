package fi.selbenix.editions.reader.editions.compose.layouts

import androidx.compose.ui.unit.IntSize

internal object LayoutUtils {
    /**
     * Like Configuration.isPortrait: equal width and height count as landscape.
     */
    fun isPortrait(size: IntSize): Boolean = size.width < size.height
}
