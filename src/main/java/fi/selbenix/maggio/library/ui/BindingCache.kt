package fi.selbenix.maggio.library.ui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding

/**
 * Bindings inflated into a container once and reused. Each is kept in its container's tag, so a
 * container that leaves the screen takes its binding with it (the binding's root holds the
 * container, so a map keyed by the container would keep both).
 */
internal object BindingCache {
    fun miniplayer(container: ViewGroup, inflate: () -> BooklibraryuiMiniplayerBinding): BooklibraryuiMiniplayerBinding =
        container.tag as? BooklibraryuiMiniplayerBinding ?: inflate().also { container.tag = it }
}
