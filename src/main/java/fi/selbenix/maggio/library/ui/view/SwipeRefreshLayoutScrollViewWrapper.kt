package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SwipeRefreshLayoutScrollViewWrapper @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : SwipeRefreshLayout(context, attrs) {

    /**
     * A view to check if refresh is allowed:
     * - if it's scrolled to the top, refresh allowed
     * - if it's scrolled vertically, or if it's missing, refresh not allowed
     */
    var scrollView: NestedScrollView? = null

    override fun canChildScrollUp(): Boolean {
        // Returning true blocks pull-to-refresh, so with no scrollView set it is always blocked.
        // Any nonzero scrollY counts as scrolled.
        return scrollView?.let { it.scrollY != 0 } ?: true
    }
}
