package fi.selbenix.maggio.library.notifications

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo

/**
 * Opens an edition at a page (an edition bookmark from a notification or a universal link) through
 * the library activity's navigation coordinator, once there is one.
 */
class EditionBookmarkOpener {
    fun openIssue(info: EditionOpeningInfo) {
        Provider.navigationCoordinator.last { navigationCoordinator ->
            navigationCoordinator?.openIssueBookmark(info)
        }
    }
}
