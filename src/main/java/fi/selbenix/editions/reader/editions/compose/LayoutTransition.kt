package fi.selbenix.editions.reader.editions.compose

/**
 * Progress and state of the transition between the page view and the grid view.
 */
data class LayoutTransition(
    val progress: Float = 1f,
    val state: State = State.Pages,
    val sourceInfo: LayoutInfo? = null,
    val zoomedItem: ItemLayoutAttributes? = null
) {
    /**
     * Pages and Grid are resting states, and only Running is mid-transition. The defaults describe
     * a settled page view at progress 1.
     */
    enum class State {
        /**
         * Page view is on screen
         */
        Pages,

        /**
         * End state of the transition
         */
        Grid,

        /**
         * Mid-transition between [Pages] and [Grid].
         */
        Running
    }
}
