/*
 * Drives a FragmentManager so fragments are pushed, overlaid, replaced, removed and popped inside
 * one container view. As a CmpPresentationHelper, it also attaches and detaches plain views in
 * that same container. Every operation asserts the main thread and does nothing once invalidate
 * has cleared the manager, so invalidate should come last. A back-stack listener tells visible
 * TabVisibility fragments they are shown again once the stack is emptied.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.Assertions
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.standalone.R

class FragmentPresenter(
    private val containerViewId: Int,
    private val containerView: ViewGroup,
    fragmentManager: FragmentManager,
) : CmpPresentationHelper {
    /**
     * Nullable so that invalidate can detach the presenter, and only this class can change it.
     */
    override var fragmentManager: FragmentManager? = fragmentManager
        private set

    /**
     * Here fragmentManager is the non-null constructor parameter, not the nullable property, so no
     * null check is needed.
     */
    private val onBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
        val backStackEntryCount = fragmentManager.backStackEntryCount

        // An empty stack means the root fragments are showing again. Each visible one that
        // implements TabVisibility is told it is visible, for example after popToRoot.
        if (backStackEntryCount == 0) {
            val visibleFragments = fragmentManager.fragments.filter { it.isVisible }

            visibleFragments
                .mapNotNull { it as? TabVisibility }
                .forEach { it.onTabVisibilityChanged(true) }
        }
    }

    init {
        fragmentManager.addOnBackStackChangedListener(onBackStackChangedListener)
    }

    /**
     * A one-shot hook that closeFragment runs and then clears.
     */
    var closeCallback: (() -> Unit)? = null

    @JvmOverloads
    fun presentFragment(fragment: Fragment, tag: String, animated: Boolean = false) {
        Assertions.assertMainThread()
        val manager = fragmentManager ?: return
        val transaction = manager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

        if (animated) {
            transaction.setCustomAnimations(
                R.anim.m_slide_fade_in_up,
                R.anim.m_fade_out,
                // Pop stuff
                R.anim.m_fade_in,
                R.anim.m_slide_out_down,
            )
        }
        transaction
            .replace(containerViewId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    fun closeFragment(fragment: Fragment) {
        Assertions.assertMainThread()
        val manager = fragmentManager ?: return
        val transaction = manager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
        // commitNow removes the fragment synchronously, so the callback runs only after the
        // fragment has left.
        transaction.remove(fragment).commitNow()
        closeCallback?.invoke()
        // Cleared so that a later close does not fire the same callback again.
        closeCallback = null
    }

    fun invalidate() {
        fragmentManager?.removeOnBackStackChangedListener(onBackStackChangedListener)
        // From here on, every method that needs the manager returns early.
        fragmentManager = null
    }

    /**
     * Whether we have some kind of widget on the screen presenting a fragment.
     *
     * @return `true` if the container ViewGroup has child Views, `false` otherwise.
     */
    val isPresentingFragment: Boolean
        get() = containerView.childCount != 0

    /**
     * Removes the topmost fragment from the FragmentManager's back-stack.
     */
    fun popFragment() {
        Assertions.assertMainThread()
        fragmentManager?.popBackStack()
    }

    fun popToRoot() {
        Assertions.assertMainThread()
        // A null name with INCLUSIVE pops every entry, which makes the listener see a count of
        // zero.
        fragmentManager?.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE,
        )
    }

    fun presentFragmentAsOverlay(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()
        val manager = fragmentManager ?: return
        val transaction = manager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .setCustomAnimations(
                R.anim.m_slide_fade_in_up,
                R.anim.m_fade_out,
                // Pop stuff
                R.anim.m_fade_in,
                R.anim.m_slide_out_down,
            )
        // add, unlike replace, keeps the fragment underneath in the container, so the overlay is
        // drawn above it.
        transaction
            .add(containerViewId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    fun presentModalFragment(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()
        val manager = fragmentManager ?: return
        val transaction = manager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        // Nothing is added to the back stack, so popping cannot undo this replacement.
        transaction
            .replace(containerViewId, fragment, tag)
            .commit()
    }

    override fun removeView(view: View) {
        Assertions.assertMainThread()
        // Only a view that is attached is removed, so repeated calls are harmless.
        if (view.parent != null) {
            containerView.removeView(view)
        }
    }

    override fun showView(view: View) {
        Assertions.assertMainThread()
        if (view.parent == null) {
            // The view is sized to MATCH_PARENT in both directions so it fills the container. It
            // is added last, which draws it on top.
            view.layoutParams = ViewGroup.LayoutParams(0, 0)
            view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            view.bringToFront()
            view.requestLayout()
            containerView.addView(view)
        }
    }
}
