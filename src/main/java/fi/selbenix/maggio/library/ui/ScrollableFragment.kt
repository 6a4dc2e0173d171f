package fi.selbenix.maggio.library.ui

/**
 * A tab page that can scroll back to its top, as when the user taps the current tab's title.
 */
interface ScrollableFragment {
    fun resetScroll()
}
