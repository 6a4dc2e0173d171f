package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * A scroll view behavior that reuses the implementation of [AppBarLayout.ScrollingViewBehavior] to
 * handle the offset of the content (e.g. [RecyclerView]) below an [AppBarLayout].
 *
 * @param viewToConfigure the [View] to handle/set up within this [Behavior] instance.
 * @param hideBarOnScrollBehaviorBlock called with the [AppBarLayout] whenever it changes, if no
 * [viewToConfigure] is set or the child is [viewToConfigure].
 */
class ConfigurableScrollingViewBehavior(
    context: Context,
    attrs: AttributeSet? = null,
    private val viewToConfigure: View? = null,
    private val hideBarOnScrollBehaviorBlock: ((View) -> Unit)? = null
) : AppBarLayout.ScrollingViewBehavior(context, attrs) {

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        // True only for an AppBarLayout dependency, and only for viewToConfigure's child when one
        // is set; with no viewToConfigure every child matches.
        val lockScroll = dependency is AppBarLayout && viewToConfigure?.let { child == viewToConfigure } ?: true
        return if (lockScroll) {
            hideBarOnScrollBehaviorBlock?.invoke(dependency)
            // Both branches still call super so the content stays offset below the bar, and both
            // return false whatever super reports.
            super.onDependentViewChanged(parent, child, dependency)
            false
        } else {
            super.onDependentViewChanged(parent, child, dependency)
            false
        }
    }
}
