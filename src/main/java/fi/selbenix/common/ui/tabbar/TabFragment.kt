package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.R

/** A fragment to host other fragments inside a tab. */
open class TabFragment : Fragment(), TabVisibility {
    /**
     * Kept only in memory. A TabFragment recreated from saved state has this null and relies on
     * its restored child fragments.
     */
    private var fragment: Fragment? = null
    /**
     * Id of the first back-stack transaction. Popping inclusively from it leaves only the root.
     */
    private var rootId: Int? = null
    var tabId: Int? = null
        private set

    companion object {
        /**
         * Handles back navigation for the fragment manager.
         *
         * @param manager The manager to handle navigation for.
         *
         * @return `true` if the back navigation has been performed by one of the currently added
         * fragments, `false` otherwise.
         */
        fun handleBackPressed(manager: FragmentManager): Boolean {
            Assertions.assertMainThread()
            // Back presses are not handled while the library is not visible.
            if (!LibraryVisibilityTracker.isLibraryVisible) {
                return false
            }
            // Get the fragments currently added to this manager.
            val fragments = manager.fragments
            // Iterate each of them in order.
            for (fragment in fragments) {
                // Ignore invisible nested fragments.
                if (fragment?.isVisible != true) {
                    continue
                }
                // Check if this is one of our own managed fragments.
                if (fragment is TabFragment) {
                    // The first visible TabFragment that consumes the press stops the search.
                    if (fragment.onBackPressed()) {
                        // Fragment is consuming the back press event, propagate this to the Activity.
                        return true
                    }
                }
            }
            return false
        }

        fun create(
            fragment: Fragment,
            tab: ITab,
        ): TabFragment {
            val tabFragment = TabFragment()
            tabFragment.fragment = fragment
            val bundle = Bundle()
            // Read back in onCreate to restore tabId after recreation.
            bundle.putInt("tab", tab.id)
            tabFragment.arguments = bundle
            return tabFragment
        }
    }

    fun onBackPressed(): Boolean {
        // If a nested fragment is handling this, no need to pop our own backstack.
        if (handleBackPressed(childFragmentManager)) {
            return true
        }

        // If we have some non-root stuff, pop.
        val backStackRecordCount = childFragmentManager.backStackEntryCount
        if (backStackRecordCount > 0) {
            // This pop is asynchronous. The press counts as handled right away.
            if (backStackRecordCount == 1) {
                rootId = null
            }
            childFragmentManager.popBackStack()
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null only when there are no arguments.
        tabId = arguments?.getInt("tab")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val root = inflater.inflate(R.layout.richie_tab_fragment, container, false)

        val fragment = fragment
        if (fragment != null) {
            // The root is added without a back-stack entry, so popping can never remove it.
            replaceFragment(fragment, false)
        }

        return root
    }

    override fun onDestroy() {
        fragment = null
        super.onDestroy()
    }

    override fun onTabVisibilityChanged(visible: Boolean) {
        Assertions.assertMainThread()
        val childFragment =
            try {
                // Only the first child is notified. If the manager cannot be read, the held
                // fragment is used instead.
                childFragmentManager.fragments.firstOrNull()
            } catch (e: Exception) {
                Log.warn(e)
                fragment
            }
        // If the fragment itself supports this, pass this information to it.
        if (childFragment is TabVisibility) {
            childFragment.onTabVisibilityChanged(visible)
        }

        // Hidden pages stay resumed, so a page that is shown again is resumed by hand: its resume
        // refreshes what it shows.
        if (visible && childFragment != null) {
            childFragment.onResume()
        }
    }

    /** Pops fragment back stack all the way to the root. */
    fun popToRoot() {
        Assertions.assertMainThread()
        // With no back-stack entry yet recorded there is nothing to pop.
        rootId?.let { id ->
            require(id >= 0) { "Bad id: $id" }
            childFragmentManager.popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            rootId = null
        }
    }

    fun replaceFragment(
        fragment: Fragment,
        addReplaceToBackStack: Boolean,
    ) {
        Assertions.assertMainThread()
        val transaction = childFragmentManager.beginTransaction()
        @Suppress("DEPRECATION")
        transaction.replace(R.id.tab_fragment_container, fragment, null)
        if (addReplaceToBackStack) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(null)
        }
        // commit() returns a negative id when not added to the back stack, so the initial root
        // replace never sets rootId.
        val stackId = transaction.commit()
        if (rootId == null && stackId >= 0) {
            rootId = stackId
        }
    }
}
