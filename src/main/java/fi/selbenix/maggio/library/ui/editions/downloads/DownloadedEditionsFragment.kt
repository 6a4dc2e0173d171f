/*
 * Hosts the downloaded editions screen. It inflates the binding, then asynchronously fetches the
 * EditionsStandalone from Provider and builds a DownloadedEditionsController in the view lifecycle
 * scope. It also pads the grid and the delete toolbar for bottom insets, and drops both references
 * when the view is destroyed.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.applyEdgeToEdgeInsetsConsideringBottomTabBar
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop
import kotlinx.coroutines.launch

/**
 * Implements a fragment which show lists the downloaded editions and allows the user to delete
 * them if wanted.
 */
class DownloadedEditionsFragment: Fragment(), ScrollableFragment {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var binding: FragmentDownloadedEditionsBinding? = null
    private var controller: DownloadedEditionsController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentDownloadedEditionsBinding.inflate(inflater, container, false)
        // Safe to force-unwrap because the field was assigned on the line above.
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        // The controller holds the binding, so it is released with it; its collectors run in the
        // view scope and end with the view.
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returns early, creating no controller, if the fragment is detached or the view is gone.
        val context = context ?: return
        val binding = binding ?: return

        val viewScope = viewLifecycleOwner.lifecycleScope
        viewScope.launch {
            // If the fetch fails or yields no value, no controller is built and the screen stays
            // unwired.
            Provider.editionsStandalone.single.valueResult().getOrNull()?.value?.let {
                controller = DownloadedEditionsController(context, binding, it, viewScope)
            }
        }

        applyEdgeToEdgeInsetsConsideringBottomTabBar { insets, isInBottomTabBar ->
            if (!isInBottomTabBar) {
                binding.recyclerView.setPadding(
                    binding.recyclerView.paddingLeft,
                    binding.recyclerView.paddingTop,
                    binding.recyclerView.paddingRight,
                    resources.getDimensionPixelSize(R.dimen.m_delete_items_toolbar_height) + insets.bottom
                )
                val deleteItemsToolbar = binding.mDeleteItemsToolbar.root
                deleteItemsToolbar.setPadding(
                    deleteItemsToolbar.paddingLeft,
                    deleteItemsToolbar.paddingTop,
                    deleteItemsToolbar.paddingRight,
                    insets.bottom
                )
            }
        }
    }

    /**
     * Does nothing when there is no view, because the binding is null.
     */
    override fun resetScroll() {
        (binding?.recyclerView).scrollRecyclerViewToTop()
    }
}
