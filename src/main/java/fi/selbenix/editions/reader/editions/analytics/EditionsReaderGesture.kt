package fi.selbenix.editions.reader.editions.analytics

/**
 * How the reader was navigated; [description] is the value reported to analytics.
 */
sealed class EditionsReaderGesture(val description: String) {
    data object None : EditionsReaderGesture("none")
    data object Tap : EditionsReaderGesture("tap")
    data object LeftSwipe : EditionsReaderGesture("left swipe")
    data object RightSwipe : EditionsReaderGesture("right swipe")
}
