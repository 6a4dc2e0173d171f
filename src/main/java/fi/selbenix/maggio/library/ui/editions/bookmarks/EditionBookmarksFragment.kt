/*
 * Shows the bookmarks list screen. It inflates the view binding, then resolves a bookmarks
 * provider asynchronously on the view lifecycle scope and builds an EditionBookmarksController
 * from it. Configuration changes and resume events are forwarded to that controller. Both the
 * binding and the controller are cleared in onDestroyView, so forwarded calls are skipped through
 * safe calls until the controller is created and after the view is destroyed.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.applyEdgeToEdgeInsetsConsideringBottomTabBar
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop

import kotlinx.coroutines.launch

class EditionBookmarksFragment : Fragment(), ScrollableFragment {
    private var binding: FragmentEditionBookmarksBinding? = null
    /**
     * Stays null until the provider coroutine completes, so an onResume that arrives earlier does
     * not call load.
     */
    internal var controller: EditionBookmarksController? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller?.onConfigurationChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Kept in a field because onViewCreated and resetScroll read the binding after this method
        // returns.
        val binding = FragmentEditionBookmarksBinding.inflate(inflater, container, false).also { this.binding = it }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // The controller holds the binding, so it is dropped together with it to avoid keeping
        // destroyed views alive.
        controller = null
    }

    override fun onResume() {
        super.onResume()
        controller?.load()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = context ?: return
        val binding = binding ?: return

        // Coroutines in this scope are cancelled with the view, and the controller receives the
        // same scope for its own work.
        val viewScope = viewLifecycleOwner.lifecycleScope
        viewScope.launch {
            // The controller is only created once a bookmarks provider is available.
            Provider.asyncOptionalSingle(AsyncProvider::bookmarksProvider)
                .valueOrNull()
                ?.value
                ?.let {
                    // The one resolved provider serves as both the bookmarks source and the
                    // gateway that deletes bookmarks.
                    controller = EditionBookmarksController(
                        context = context,
                        binding = binding,
                        bookmarksGateway = it,
                        bookmarksProvider = it,
                        editionOpener = EditionsInteractiveOpener(),
                        scope = viewScope,
                    )
                }
        }

        applyEdgeToEdgeInsetsConsideringBottomTabBar { systemBars, visible ->
            if (!visible) {
                binding.recyclerView.apply {
                    updatePadding(
                        bottom = this@EditionBookmarksFragment.resources.getDimensionPixelSize(R.dimen.m_delete_items_toolbar_height) + systemBars.bottom,
                    )
                }

                binding.mDeleteItemsToolbar.root.updatePadding(bottom = systemBars.bottom)
            }
        }
    }

    override fun resetScroll() {
        (binding?.recyclerView).scrollRecyclerViewToTop()
    }
}
