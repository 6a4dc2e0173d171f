package fi.selbenix.maggio.library.ui

import android.view.ViewGroup
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import java.util.WeakHashMap

/**
 * Bindings inflated into a container once and reused, keyed by that container. The keys are held
 * weakly, so a container that leaves the screen takes its binding with it.
 */
internal object BindingCache {
    val miniplayer: MutableMap<ViewGroup, BooklibraryuiMiniplayerBinding> = WeakHashMap()
}
