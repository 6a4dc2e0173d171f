/*
 * Shows one news section: a top bar built from the app configuration and a nested news feed
 * fragment for the URL given in the arguments. newInstance writes the URL and navigation source
 * into the arguments, and onCreateView reads them back, sets the top bar state, attaches the
 * miniplayer and puts a News3000Fragment in the content container. Subscriptions made for the view
 * go into disposeBag.
 */
package fi.selbenix.maggio.library.news

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.Fragment
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.TopBarState
import fi.selbenix.maggio.library.ui.applyEdgeToEdgeInsets
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.NavigationSourceKt
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.rxjava.disposables.CompositeDisposable

class NewsSectionFragment : Fragment() {
    private lateinit var navigationSource: NavigationSource
    private val userProfile: UserProfile = Provider.static.userProfile
    private val disposeBag = CompositeDisposable()

    /**
     * Compose state for the top bar. It starts at the default and is replaced in onCreateView once
     * both arguments are present.
     */
    private val topBarState = mutableStateOf(TopBarState.default)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.m_top_bar_view, container, false)
        root.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

        val arguments = requireArguments()
        val url = arguments.getString("url")

        // Without a URL the plain layout is returned, with no top bar setup and no feed.
        if (url == null) {
            return root
        }

        // From API 33 (TIRAMISU) the typed getParcelable overload is used, and older versions use
        // the untyped call with a safe cast. A missing or wrong-typed value returns the layout
        // without a top bar or content.
        navigationSource =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable(NAVIGATION_SOURCE_KEY, NavigationSource::class.java)
            } else {
                arguments.getParcelable<Parcelable>(NAVIGATION_SOURCE_KEY) as? NavigationSource
            }) ?: return root

        val topBarConfig = userProfile.appConfig?.topBarConfig
        // The close action pops this screen through the presenter handed to
        // Provider.fragmentPresenter.last. A null presenter pops nothing.
        topBarState.value = TopBarState(
            config = topBarConfig,
            buttons = topBarConfig.frontSectionButtons(),
            titleMode = NavigationSourceKt.titleModeFromNavigationSource(
                navigationSource,
                topBarConfig?.titleConfig,
            ),
            close = {
                Provider.fragmentPresenter.last { presenter: FragmentPresenter? -> presenter?.popFragment() }
            },
        )

        val topBarContainerView = setupTopBarInView(root, topBarState)
        // The miniplayer subscription is tied to disposeBag, so it ends with the view.
        manageMiniplayer(topBarContainerView).disposeIn(disposeBag)

        // The top bar is already in place here. A missing news config, or no client configuration
        // for this URL, leaves a top bar over empty content.
        val newsConfig = userProfile.appConfig?.newsConfig ?: return root
        val newsFeedClientConfiguration = newsConfig.newsFeedClientConfiguration(url = url) ?: return root
        // The feed fragment gets position -1 and uses the configuration's URL as both group id and
        // section.
        val news3000Fragment = News3000Fragment.newInstance(
            position = -1,
            configuration = newsFeedClientConfiguration,
            groupId = newsFeedClientConfiguration.url,
            section = newsFeedClientConfiguration.url,
            isDynamicContent = true
        )

        childFragmentManager
            .beginTransaction()
            .replace(
                R.id.m_content_container,
                news3000Fragment,
                null
            )
            .commit()
        // Handle Top bar fitting with status bar and Edge-to-edge navigation bar
        val contentView = root.findViewById<View>(R.id.m_tabbar_content)!!
        // Only the top inset is applied. The left, right and bottom padding keep their current
        // values.
        applyEdgeToEdgeInsets { insets ->
            contentView.setPadding(
                contentView.paddingLeft, insets.top, contentView.paddingRight, contentView.paddingBottom
            )
        }
        return root
    }

    /**
     * dispose makes the bag unusable, which is acceptable only because the fragment itself is
     * going away.
     */
    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    /**
     * clear disposes the current subscriptions but keeps the bag usable, so a recreated view can
     * add to it again.
     */
    override fun onDestroyView() {
        disposeBag.clear()
        super.onDestroyView()
    }

    companion object {
        const val URL_KEY = "url"
        const val NAVIGATION_SOURCE_KEY = "NAVIGATION_SOURCE_KEY"

        fun newInstance(
            url: String,
            navigationSource: NavigationSource,
        ): NewsSectionFragment {
            val args = Bundle().apply {
                putString(URL_KEY, url)
                putParcelable(NAVIGATION_SOURCE_KEY, navigationSource)
            }
            return NewsSectionFragment().apply {
                arguments = args
            }
        }
    }
}
