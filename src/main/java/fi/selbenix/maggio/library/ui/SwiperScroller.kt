package fi.selbenix.maggio.library.ui

import java.util.UUID

/**
 * A tab group's swiper that can be scrolled to one of its tabs from outside, as when a link or a
 * product opens a tab.
 */
interface SwiperScroller {
    fun showTabFor(tabIdentifier: String)

    /**
     * Shows the tab and then scrolls its issue list to the issue; callback tells whether the issue
     * was shown.
     */
    fun showTabFor(tabIdentifier: String, issueId: UUID, callback: (Boolean) -> Unit)
}
