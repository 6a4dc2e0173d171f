package fi.selbenix.editions.reader.editions.analytics

/**
 * Used to track what gesture was used to navigate between pages.
 */
data class SwiperGestureTracker(
    var latestPageNavigationGesture: EditionsReaderGesture = EditionsReaderGesture.None,
)
