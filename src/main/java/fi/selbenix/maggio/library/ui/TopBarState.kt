/*
 * Holds the data a top bar needs to render as one immutable value: its buttons, per-button toggle
 * flags, title mode, an optional close handler and its location. The button actions are resolved
 * once, at construction, from the config and the private explicit callbacks, so a copy with new
 * callbacks builds a new map.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.TopBarConfig

data class TopBarState(
    val config: TopBarConfig?,
    val buttons: List<TopBarButtonId>,
    val toggleState: Map<TopBarButtonId, Boolean> = emptyMap(),
    val titleMode: TopBarTitleMode,
    val close: (() -> Unit)? = null,
    private val callbacks: Map<TopBarButtonId, () -> Unit> = emptyMap(),
    val location: TopBarLocation = TopBarLocation.Other,
) {
    // Explicit callbacks override custom button callbacks, which override the defaults.
    val actions: Map<TopBarButtonId, () -> Unit> =
        defaultCallbacks(config) + customButtonCallbacks(config) + callbacks

    companion object {
        /**
         * Starting state with no config, no buttons and a hidden title; actions are still derived
         * from the null config.
         */
        val default = TopBarState(
            config = null,
            buttons = emptyList(),
            toggleState = emptyMap(),
            titleMode = TopBarTitleMode.Hidden,
            close = null,
            callbacks = emptyMap(),
            location = TopBarLocation.Other,
        )
    }
}
