/*
 * Shows a web-based purchase flow, built from a named asset, below a top bar with a back button.
 * create() stores the asset name in the arguments. onCreateView inflates the binding and sets the
 * top bar state, whose close action pops the last fragment. onViewCreated pads the top bar for the
 * status bar inset, then asks the presenter factory for a presenter and presents it in the content
 * container. onDestroyView disposes the presenter and clears the binding, so both only live as
 * long as the view.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.standalone.databinding.MTopBarViewBinding

internal class AssetWebViewFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, so every later use goes through safe
     * calls.
     */
    private var binding: MTopBarViewBinding? = null

    private val mediaUploadHelper = WebViewMediaUploadHelper(this)
    /**
     * Stays null unless the asset name, the content container and the factory are all available in
     * onViewCreated.
     */
    private var webPresenter: PurchaseFlowViewPresenter? = null
    private val userProfile = Provider.static.userProfile
    private val topBarState = mutableStateOf(TopBarState.default)

    private fun getAssetName(): String? {
        // Gives null when the fragment was not built through create(), which skips presenter setup
        // entirely.
        val args = arguments ?: return null
        return args.getString(KEY_ASSET_NAME)
    }

    private fun getPresenterFactory(): PurchaseFlowViewPresenterFactory? {
        return Provider.purchaseFlowViewPresenterFactory.value
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment manager attaches the returned root
        // itself.
        val binding = MTopBarViewBinding.inflate(inflater, container, false).also { this.binding = it }
        val view: View = binding.root

        // The top bar config is null when the user profile has no app config.
        topBarState.value = TopBarState(
            userProfile.appConfig?.topBarConfig,
            emptyList(),
            titleMode = TopBarTitleMode.Back,
            close = {
                Provider.fragmentPresenter.last {
                    it?.popFragment()
                }
            },
        )
        setupTopBarInView(view, topBarState)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is disposed before the binding is dropped, so it does not outlive the
        // container it was built into.
        webPresenter?.dispose(true)
        webPresenter = null
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the top padding is replaced with the inset, and the other sides keep their values,
        // so repeated inset passes do not add up.
        applyEdgeToEdgeInsets { insets ->
            binding?.mTabbarContent?.root?.let { topBar ->
                topBar.setPadding(
                    topBar.paddingLeft,
                    insets.top,
                    topBar.paddingRight,
                    topBar.paddingBottom
                )
            }
        }

        // If any of the asset name, container or factory is missing, no presenter is created and
        // the content area stays empty.
        getAssetName()?.let { assetName ->
            binding?.mContentContainer?.let { containerView ->
                webPresenter =
                    getPresenterFactory()?.presenterFromAsset(
                        assetName,
                        null,
                        viewLifecycleOwner.lifecycleScope,
                        containerView,
                        PurchaseFlowViewPresenter.Configuration(true, false),
                        mediaUploadHelper,
                    ) {
                        // The presenter's completion callback pops the fragment the same way the
                        // top bar close action does.
                        Provider.fragmentPresenter.last {
                            it?.popFragment()
                        }
                    }

                webPresenter?.presentView()
            }
        }
    }

    companion object {
        /**
         * Shared by create() and getAssetName(), so both must use this same key.
         */
        private const val KEY_ASSET_NAME: String = "asset_name"

        fun create(assetName: String): AssetWebViewFragment {
            val fragment = AssetWebViewFragment()
            val args = Bundle()
            args.putString(KEY_ASSET_NAME, assetName)
            fragment.arguments = args

            return fragment
        }
    }
}
