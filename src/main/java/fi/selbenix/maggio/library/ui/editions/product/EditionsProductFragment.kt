/*
 * Shows the editions list for one set of product tags, as a tab that the host tells apart by
 * position and by tag configuration. newInstance puts the tags and position into the arguments
 * bundle, and onCreate reads them back. The binding exists only between onCreateView and
 * onDestroyView. Once the view is created, a coroutine fetches the editions and builds an
 * EditionsProductController over the binding. Scroll requests are forwarded to that controller
 * while it exists.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.applyEdgeToEdgeInsets
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTopWithCollapsibleSections
import kotlinx.coroutines.launch

class EditionsProductFragment : Fragment(), TabConfigEquality, IssueViewDisplayer, ScrollableFragment {
    /* Data */
    private var productTags: List<String> = emptyList()
    /**
     * Stays -1 only when the fragment has no arguments. If a bundle exists without the key, getInt
     * returns 0.
     */
    override var position: Int = -1
        private set
    private val userProfile: UserProfile = Provider.static.userProfile

    /* Views */
    private var binding: MFragmentEditionsProductBinding? = null
    /**
     * Null until the editions load, and null again after the view is destroyed.
     */
    private var productController: EditionsProductController? = null

    companion object {
        private const val KEY_PRODUCT_TAG = "productTag"
        private const val KEY_POSITION = "position"

        /**
         * Passing values through arguments lets the framework restore them when it recreates the
         * fragment.
         */
        fun newInstance(productTags: Array<String>, position: Int): EditionsProductFragment {
            return EditionsProductFragment().apply {
                val bundle = Bundle().apply {
                    putStringArray(KEY_PRODUCT_TAG, productTags)
                    putInt(KEY_POSITION, position)
                }
                arguments = bundle
            }
        }
    }

    /**
     * Compares ordered lists, so ["a","b"] does not match ["b","a"]. A configuration with null
     * tags never matches.
     */
    override fun matches(tabConfig: TabConfiguration): Boolean =
        tabConfig.productTags?.toList()?.let { it == productTags } ?: false

    override fun resetScroll() {
        (binding?.mRecyclerView).scrollRecyclerViewToTopWithCollapsibleSections()
    }

    override fun scrollToDisplayIssue(issueId: String, callback: (Boolean) -> Unit) {
        // Before the controller exists, or after the view is destroyed, failure is reported at once.
        productController?.scrollToId(issueId, callback) ?: callback(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument yields an empty tag list, not null.
        productTags = arguments?.getStringArray(KEY_PRODUCT_TAG)?.toList() ?: emptyList()
        position = arguments?.getInt(KEY_POSITION) ?: -1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not attached to the container here, because the fragment manager adds the returned root
        // itself.
        val binding = MFragmentEditionsProductBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        productController = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A detached fragment has no context, so setup is skipped.
        val context = context ?: return
        val binding = binding ?: return
        // Read once per view creation. displayConfig is null whenever appConfig is null.
        val uiConfiguration = userProfile.uiConfiguration
        val appConfig = userProfile.appConfig
        val displayConfig = appConfig?.libraryEditionsDisplayConfig
        // Tied to the view's lifecycle, so a late result cannot build a controller after the view
        // is gone.
        viewLifecycleOwner.lifecycleScope.launch {
            // If the fetch yields no value, no controller is created, and scrollToDisplayIssue
            // keeps reporting false.
            Provider.editionsStandalone
                .single
                .valueResult()
                .getOrNull()
                ?.value
                ?.also { editions ->
                    productController = EditionsProductController(
                        context,
                        editions,
                        viewLifecycleOwner.lifecycleScope,
                        productTags,
                        binding,
                        uiConfiguration,
                        displayConfig,
                    )
                }
        }
        // Pads only the list's bottom by the inset, so its last rows can scroll clear of the
        // system bar area.
        applyEdgeToEdgeInsets { insets ->
            binding.mRecyclerView.updatePadding(bottom = insets.bottom)
        }
    }
}
