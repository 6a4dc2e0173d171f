/*
 * A tab fragment for latest editions. newInstance stores a config and a tab position in the
 * arguments, and onCreate reads them back. onCreateView inflates the binding. onViewCreated then
 * launches a coroutine on the view lifecycle scope that waits for the editions standalone and
 * builds a LatestEditionsController from the binding and config. onDestroyView drops both the
 * binding and the controller.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality

class LatestEditionsFragment : Fragment(), ScrollableFragment, TabConfigEquality {

    private var binding: FragmentLatestEditionsBinding? = null
    private var controller: LatestEditionsController? = null
    private var config: LatestEditionsFragmentConfig? = null
    private val userProfile: UserProfile = Provider.static.userProfile
    override var position: Int = 0
        private set

    override fun matches(configuration: TabConfiguration): Boolean {
        // Any configuration with non-null mainProductTags matches, even an empty list.
        return configuration.mainProductTags != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        // This is -1 when the arguments lack a position, as when the fragment was not built by
        // newInstance.
        position = arguments.getInt(KEY_POSITION, -1)
        // On older APIs the safe cast turns a wrong type into null, and onViewCreated then returns
        // without creating a controller.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(KEY_TAB_CONFIG, LatestEditionsFragmentConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable(KEY_TAB_CONFIG) as? LatestEditionsFragmentConfig
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentLatestEditionsBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The controller is cleared too because it was built with this binding.
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If any of these is null, no controller is made and the tab shows only the inflated
        // layout.
        val context = context ?: return
        val config = config ?: return
        val binding = binding ?: return
        // The controller is created once the editions standalone is available
        launchWithOuterScope(viewLifecycleOwner.lifecycleScope) {
            // If the result fails or holds no value, the coroutine ends without a controller.
            val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value ?: return@launchWithOuterScope
            controller = LatestEditionsController(context, userProfile.uiConfiguration.colorsConfiguration, binding, config, editionsStandalone, this)
        }
    }

    override fun resetScroll() {
        binding?.mLatestIssuesScrollView?.let {
            // Scrolling by the negated offsets returns to the origin; at scrollY 400 this is
            // smoothScrollBy(0, -400).
            it.smoothScrollBy(0 - it.scrollX, 0 - it.scrollY)
        }
    }

    companion object {

        private const val KEY_TAB_CONFIG = "config"
        private const val KEY_POSITION = "position"

        @JvmStatic
        fun newInstance(config: LatestEditionsFragmentConfig, position: Int): LatestEditionsFragment {
            val fragment = LatestEditionsFragment()
            val args = Bundle()
            args.putParcelable(KEY_TAB_CONFIG, config)
            args.putInt(KEY_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }
}
