/*
 * Settings screen fragment: it inflates the page, optionally styles a toolbar from its arguments,
 * then waits for five asynchronously provided services before building a SettingsViewController
 * that becomes the RecyclerView adapter. Until that zipped Single succeeds, the list has no
 * adapter and stays empty. The binding, the controller and the subscription are all tied to the
 * view, so onDestroyView releases them and a recreated view runs the whole chain again.
 */
package fi.selbenix.maggio.library.ui

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.rxjava.disposables.CompositeDisposable

internal class SettingsPageFragment : Fragment(), ScrollableFragment {
    companion object {
        const val SHOW_TOOLBAR_KEY = "SHOW_TOOLBAR_KEY"
        const val TOOLBAR_COLOR_KEY = "TOOLBAR_COLOR_KEY"
        const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        /**
         * Default variant: toolbar hidden, with colors set to the default background and
         * foreground groups.
         */
        fun newInstance() = newInstance(false, ColorGroup.defaultBackground, ColorGroup.defaultForeground)

        fun newInstance(showToolbar: Boolean, toolbarColor: ColorGroup, toolbarTintColor: ColorGroup) =
            SettingsPageFragment().apply {
                // Values go into the arguments bundle so they survive fragment recreation;
                // onCreateView reads them back under the same keys.
                arguments = Bundle().apply {
                    putBoolean(SHOW_TOOLBAR_KEY, showToolbar)
                    putParcelable(TOOLBAR_COLOR_KEY, toolbarColor)
                    putParcelable(TOOLBAR_TINT_COLOR_KEY, toolbarTintColor)
                }
            }
    }

    private var binding: MFragmentSettingsPageBinding? = null
    private var controller: SettingsViewController? = null
    /**
     * Read once when the fragment is constructed, and shared by both the controller and the
     * interactor.
     */
    private val userProfile = Provider.static.userProfile
    /**
     * Cleared in onDestroyView so a zip subscription that is still pending does not outlive the
     * view.
     */
    private val disposeBag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = MFragmentSettingsPageBinding.inflate(inflater, container, false)
        val context = requireContext()
        binding.run {
            root.setBackgroundColor(context.getColor(R.color.m_library_background))
            settingsCloseButton.run {
                text = getString(R.string.ui_close_button)
                setOnClickListener {
                    // Closing asks Provider.fragmentPresenter for a presenter and pops the
                    // fragment; the safe call skips the pop when the presenter is null.
                    Provider.fragmentPresenter.last { fragmentPresenter ->
                        fragmentPresenter?.popFragment()
                    }
                }
            }
        }


        // Optionally show a toolbar and customize its colors
        arguments?.also { args ->
            if (args.getBoolean(SHOW_TOOLBAR_KEY)) {
                binding.settingsToolbar.visibility = View.VISIBLE
            }

            // API 33 added the typed getParcelable. Older versions use the deprecated untyped form
            // with a safe cast, so a stored value of another type becomes null.
            val toolbarColor = if (Build.VERSION.SDK_INT >= 33) {
                args.getParcelable(TOOLBAR_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable>(TOOLBAR_COLOR_KEY) as? ColorGroup
            }
            val toolbarTintColor = if (Build.VERSION.SDK_INT >= 33) {
                args.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable>(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
            }

            // Colors are applied only when both groups are present; if either one is missing, the
            // layout's default colors stay.
            if (toolbarColor != null && toolbarTintColor != null) {
                binding.settingsToolbar
                    .setBackgroundColor(toolbarColor.colorForCurrentTheme(context))
                binding.settingsCloseButton
                    .setTextColor(toolbarTintColor.colorForCurrentTheme(context))
            }
        }

        // The controller is built only once all five sources succeed. The controller and the
        // interactor receive the same unwrapped news cache value.
        Singles.zipToTuple(
            Provider.asyncOptionalSingle { it.settingsNewsCache },
            Provider.asyncSingle { it.loginStateProvider },
            Provider.navigationCoordinator.single,
            Provider.universalLinkOpener.single,
            Provider.iapRestorer.single
        ).subscribeBy(
            onSuccess = { (newsCache, loginStateProvider, navigationCoordinator, universalLinkOpener, iapRestorer) ->
                this.controller = SettingsViewController(
                    binding = binding,
                    context = requireActivity(),
                    userProfile = userProfile,
                    inflater = inflater,
                    coroutineScope = viewLifecycleOwner.lifecycleScope,
                    settingsNewsCache = newsCache.value,
                    loginStateProvider = loginStateProvider,
                    interactor = SettingsPageInteractor(
                        activity = requireActivity(),
                        settingsNewsCache = newsCache.value,
                        navigationCoordinator = navigationCoordinator,
                        universalLinkOpener = universalLinkOpener,
                        iapRestorer = iapRestorer,
                        userProfile = userProfile
                    )
                )

                binding.settingsRecyclerView.run {
                    // With no item animator, item changes are redrawn in place without animation.
                    itemAnimator = null
                    layoutManager = LinearLayoutManager(this@SettingsPageFragment.context)
                    adapter = controller
                }
            }
        ).disposeIn(disposeBag)

        // Stored only after setup so that onViewCreated and resetScroll can reach it; the success
        // lambda captures the local binding directly.
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        // The controller is torn down while the views still exist, and only then are the
        // references dropped, so the destroyed view hierarchy is not retained.
        controller?.onDestroy()
        controller = null

        binding = null
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The top inset pads the toolbar and the bottom inset pads the list; the null-safe calls
        // do nothing once the view is destroyed.
        applyEdgeToEdgeInsets { insets ->
            binding?.settingsToolbar?.updatePadding(top = insets.top)
            binding?.settingsRecyclerView?.updatePadding(bottom = insets.bottom)
        }
    }

    override fun resetScroll() {
        binding?.settingsRecyclerView?.scrollToPosition(0)
    }

    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Analytics fire only when the fragment becomes visible; becoming hidden records nothing.
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings()
        }
    }
}
