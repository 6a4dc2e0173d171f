package fi.selbenix.common.ui.tabbar

/** Whether the library screen is shown; the library activity sets it as it resumes and pauses. */
object LibraryVisibilityTracker {
    @Volatile
    var isLibraryVisible: Boolean = false
}
