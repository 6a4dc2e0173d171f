package fi.selbenix.maggio.library.news

/**
 * A view in the news front that reacts to its page (container) being shown or hidden, without
 * the view itself being attached or detached, e.g. to pause playback.
 */
interface ContainerVisibilityAwareView {
    fun onContainerAppear()

    fun onContainerDisappear()
}
