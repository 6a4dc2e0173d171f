package fi.selbenix.maggio.library.ui

/**
 * Told when the pager page that holds it becomes the shown page, and when it stops being shown.
 */
interface ContainerVisibilityListener {
    fun onContainerAppeared()

    fun onContainerDisappeared()
}
