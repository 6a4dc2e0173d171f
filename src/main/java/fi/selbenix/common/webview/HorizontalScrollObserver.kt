package fi.selbenix.common.webview

import kotlinx.coroutines.flow.StateFlow

/** A view that tells whether its content may be scrolled sideways by the pager around it. */
interface HorizontalScrollObserver {
    val allowHorizontalScroll: StateFlow<Boolean>
}
