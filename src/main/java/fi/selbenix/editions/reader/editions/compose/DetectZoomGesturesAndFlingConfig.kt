/*
 * Settings for zoom, pan and fling gestures, plus a double-tap switch.
 */
package fi.selbenix.editions.reader.editions.compose

data class DetectZoomGesturesAndFlingConfig(
    val disableDoubleTap: () -> Boolean = { false },
    val panZoomLock: Boolean = false
)
