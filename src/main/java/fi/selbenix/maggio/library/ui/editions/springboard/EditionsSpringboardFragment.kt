/*
 * Shows one springboard tab of editions. newInstance packs the config, the tab list and the tab
 * position into the fragment arguments, and onCreate reads them back into fields. After the view
 * exists, onViewCreated obtains the editions standalone value in a coroutine and only then builds
 * the EditionsSpringboardController that drives the binding. Until that happens, and again after
 * onDestroyView clears it, the controller is null and configuration changes are ignored. matches
 * lets callers check whether this fragment already shows the tabs named by a configuration.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionsSpringboardBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.SpringboardTab
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.applyEdgeToEdgeInsets
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop
import kotlinx.coroutines.launch

internal class EditionsSpringboardFragment : Fragment(), TabConfigEquality, ScrollableFragment {
    private var binding: FragmentEditionsSpringboardBinding? = null
    private var tabPosition: Int = 0
    private var controller: EditionsSpringboardController? = null
    private var springboardTabs: List<SpringboardTab>? = null
    private var springboardConfig: SpringboardConfig? = null

    override val position: Int
        get() = tabPosition

    override fun matches(configuration: TabConfiguration): Boolean {
        // A missing tab list or a missing springboard config gives false. The comparison keeps
        // order, so tabs ["a","b"] do not match tags ["b","a"].
        val myTabs: List<String> = springboardTabs?.map { it.identifier } ?: return false
        val tabTags: List<String> = configuration.springboardConfig?.productTags ?: return false
        return tabTags == myTabs
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Before the controller coroutine finishes, or after the view is destroyed, the controller
        // is null and this call does nothing.
        controller?.onConfigurationChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments
        // Without arguments the position falls back to 0.
        this.tabPosition = bundle?.getInt("position") ?: 0
        this.springboardConfig = bundle?.let {
            // From API 33 the typed getSerializable is used. Older releases use the untyped call
            // with a safe cast, so a value of the wrong type becomes null.
            if (Build.VERSION.SDK_INT >= 33) {
                it.getSerializable("config", SpringboardConfig::class.java)
            } else {
                it.getSerializable("config") as? SpringboardConfig
            }
        }
        // The tabs arrive wrapped in SpringboardTabsInfo, and the wrapper's productTags field is
        // the tab list itself.
        this.springboardTabs = bundle?.let {
            if (Build.VERSION.SDK_INT >= 33) {
                it.getSerializable("springboard_tabs", SpringboardTabsInfo::class.java)
            } else {
                it.getSerializable("springboard_tabs") as? SpringboardTabsInfo
            }
        }?.productTags
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEditionsSpringboardBinding.inflate(inflater, container, false)
        // This is non-null because it was assigned on the line above.
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping both references stops later calls such as resetScroll or onConfigurationChanged
        // from reaching views of a destroyed hierarchy.
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = context
        val config = springboardConfig
        val tabs = springboardTabs
        val binding = binding

        // If an argument failed to deserialize or the context is gone, no controller or insets are
        // set up and the view stays empty.
        if (ctx != null && config != null && tabs != null && binding != null) {
            viewLifecycleOwner.lifecycleScope.launch {
                // If no standalone value is obtained, the coroutine returns without creating a
                // controller. The launch is tied to the view lifecycle, so it is cancelled with
                // the view.
                val editionsStandalone = Provider.editionsStandalone.single.valueResult()
                    .getOrNull()?.value ?: return@launch
                controller = EditionsSpringboardController(
                    ctx,
                    config,
                    tabs,
                    editionsStandalone,
                    binding,
                    viewLifecycleOwner.lifecycleScope
                )
            }
            // The bottom inset is added as list padding, so the last items can scroll clear of the
            // system bar.
            applyEdgeToEdgeInsets { windowInsets ->
                binding.recyclerView.updatePadding(
                    bottom = windowInsets.bottom
                )
            }
        }
    }

    /**
     * The binding is null outside the view lifecycle, so a nullable RecyclerView is passed.
     */
    override fun resetScroll() {
        (binding?.recyclerView).scrollRecyclerViewToTop()
    }

    companion object {
        @JvmStatic
        fun newInstance(
            config: SpringboardConfig,
            tabs: List<SpringboardTab>,
            position: Int,
        ): EditionsSpringboardFragment {
            // These keys must match the ones onCreate reads.
            val argumentBundle = Bundle()
            argumentBundle.putSerializable("config", config)
            argumentBundle.putSerializable("springboard_tabs", SpringboardTabsInfo(tabs))
            argumentBundle.putInt("position", position)
            return EditionsSpringboardFragment().apply { arguments = argumentBundle }
        }
    }
}
