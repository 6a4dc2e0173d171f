/*
 * Sets up a top bar inside a navigation bar view: status bar icon style, app logo placement,
 * button actions and an optional miniplayer. setupTopBarInView finds the content container, styles
 * the status bar once, renders the Compose TopBar from a shared MutableState and inflates the
 * miniplayer hidden. manageMiniplayer goes through the same miniplayerView path, wraps the binding
 * in a MiniplayerController and feeds it each audio player state. miniplayerView fails with an
 * error when books are not configured or the container is missing, and both callers swallow that
 * error. The two callback maps tie each TopBarButtonId to an action.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowInsetsControllerCompat
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.DarkModeKt
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable

/**
 * Applies the configured status bar icon appearance to the hosting activity's window.
 */
private fun configureStatusBarAppearance(
    rootView: View,
    config: TopBarConfig?
) {
    val context = rootView.context
    // Only an Activity has a window whose insets can be controlled, and a null config leaves the
    // status bar as it is.
    if (context is Activity && config != null) {
        val isDarkModeEnabled = DarkModeKt.isDarkModeEnabled(context)
        val lightStatusBars = config.statusBarStyles.isAppearanceLightStatusBars(isDarkModeEnabled)
        // A null result means the style sets no preference, so the current icon appearance is
        // kept.
        lightStatusBars?.let { setLightStatusBar ->
            WindowInsetsControllerCompat(context.window, rootView).let {
                it.isAppearanceLightStatusBars = setLightStatusBar
            }
        }
    }
}

/**
 * Branches are checked in order: button navigation leaves the view alone, a drawable plus a view
 * shows and aligns the logo, and a view without a drawable is hidden.
 */
fun adjustAppLogo(
    context: Context,
    imageView: ImageView?,
    appLogoProvider: AppLogoProvider,
    navigationMode: NavigationMode?,
    appLogoPosition: AppLogoPosition,
    libraryPageScroller: LibraryPageScroller? = null
) {
    when {
        navigationMode == NavigationMode.WITH_BUTTONS -> { // Logo is not used
        }
        appLogoProvider.appLogoDrawable != null && imageView != null -> {
            imageView.setImageDrawable(appLogoProvider.appLogoDrawable)
            imageView.visibility = View.VISIBLE
            // Without a scroller the click listener is still set but does nothing.
            imageView.setOnClickListener {
                libraryPageScroller?.scrollCurrentPageToTop()
            }
            // The cast requires the logo's parent to be a LinearLayout; any other parent throws
            // ClassCastException here.
            val lp = imageView.layoutParams as LinearLayout.LayoutParams
            if (appLogoPosition == AppLogoPosition.LEFT) {
                imageView.scaleType = ImageView.ScaleType.FIT_START
                lp.leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left).toInt()
            } else {
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                lp.leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_center).toInt()
            }
            // Setting the params back is what makes the new margin take effect.
            imageView.layoutParams = lp
        }
        imageView != null -> {
            imageView.visibility = View.GONE
        }
        else -> {
        }
    }
}

/**
 * Only buttons with a url get an entry, so URL-less buttons are left out of the map. A missing
 * config or missing button list gives an empty map, and buttons sharing an id keep the last one's
 * url.
 */
internal fun customButtonCallbacks(config: TopBarConfig?): Map<TopBarButtonId, () -> Unit> {
    val buttons = config?.identifiedButtons ?: return emptyMap()
    val m = mutableMapOf<TopBarButtonId, () -> Unit>()
    buttons.forEach { button ->
        button.url?.let { url ->
            m[button.id] = {
                Provider.universalLinkOpener.single.subscribeBy {
                    // Each press subscribes anew and drops the subscription, so an open in
                    // progress cannot be cancelled.
                    it.tryToOpenUniversalLink(url, NavigationSource.AppNavigation, null) {}
                }.ignoreDisposable()
            }
        }
    }
    return m
}

/**
 * The config is captured when the map is built, but each fragment is created only when its button
 * is pressed. Search falls back to an empty URL template when no search config exists.
 */
internal fun defaultCallbacks(config: TopBarConfig?): Map<TopBarButtonId, () -> Unit> =
    mutableMapOf<TopBarButtonId, () -> Unit>(
        TopBarButtonId.Settings to {
            val fragment = SettingsPageFragment.newInstance(
                showToolbar = true,
                toolbarColor = config?.backgroundColor ?: ColorGroup.defaultBackground,
                toolbarTintColor = config?.settingsConfig?.colorGroup ?: ColorGroup.defaultForeground,
            )
            // If the presenter is null, the fragment is built but never shown.
            Provider.fragmentPresenter.last { presenter ->
                presenter?.presentFragment(fragment, TopBarButtonId.Settings.name)
            }
        },
        TopBarButtonId.Notifications to {
            Provider.navigationCoordinator.value?.showPushNotificationSettingsUI()
        },
        TopBarButtonId.Search to {
            val fragment = SearchNewsFragment.create(
                urlSearchTemplate = config?.searchConfig?.searchBaseUrlTemplate ?: "",
                tabGroupName = TopBarButtonId.Search.name,
                showCloseButton = true,
                toolbarTintColor = ColorGroup.defaultForeground,
            )
            Provider.fragmentPresenter.last { presenter ->
                presenter?.presentFragment(fragment, TopBarButtonId.Search.name)
            }
        }
    )

fun defaultMiniplayerConfig() : MiniplayerController.Config {
    return MiniplayerController.Config(MiniplayerController.Config.ProgressBarPosition.TOP)
}

/**
 * Fails instead of emitting nothing when books are not configured or the container is absent. The
 * factory inflates with attachToRoot set to true, so the new view is added straight into the
 * container.
 */
fun miniplayerView(container: ViewGroup): Single<BooklibraryuiMiniplayerBinding> =
    BooksGateway.hasBookLibraryControllerSingle().map { hasController ->
        if (!hasController) {
            throw Exception("Books is not configured")
        }

        val miniplayerContainer = container.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container)
            ?: throw Exception("Miniplayer container not found")

        BindingCache.miniplayer(miniplayerContainer) {
            BooklibraryuiMiniplayerBinding.inflate(
                LayoutInflater.from(miniplayerContainer.context),
                miniplayerContainer,
                true,
            )
        }
    }

/**
 * The caller owns the returned Disposable and must dispose it to stop the state updates; all
 * errors are silently ignored.
 */
fun manageMiniplayer(container: ViewGroup): Disposable {
    return miniplayerView(container)
        .map { binding ->
            MiniplayerController(binding).also {
                it.applyConfiguration(defaultMiniplayerConfig())
            }
        }
        .toObservable()
        .flatMap { miniplayerController ->
            Provider.bookLibraryController.single
                .toObservable()
                .flatMap { opt ->
                    opt.component1()?.audioPlayerGateway?.state?.map {
                        // Pairing the controller with each state lets onNext destructure both
                        // without outer state.
                        miniplayerController to it
                    }
                }
        }
        .subscribeBy(
            onError = { },
            onNext = { (miniplayerController, stateContainer) ->
                miniplayerController.onPlaybackStateChanged(stateContainer)
            }
        )
}

/**
 * Both view ids must exist in the layout, since the !! operators throw otherwise. The status bar
 * style is read from the state's config only here, so later config changes do not restyle it.
 */
fun setupTopBarInView(navigationBar: View, mutableState: MutableState<TopBarState>): ViewGroup =
    navigationBar.findViewById<ViewGroup>(R.id.m_tabbar_content)!!.also { container ->
        container.run {
            val topBarComposeView: ComposeView = findViewById(R.id.top_bar_compose_view)!!
            configureStatusBarAppearance(navigationBar, mutableState.value.config)
            topBarComposeView.setContent { TopBar(state = mutableState) }
        }

        // The miniplayer is inflated up front but left hidden; the subscription is not kept.
        miniplayerView(container).subscribeBy(
            onError = { },
            onSuccess = { binding ->
                binding.root.visibility = View.GONE
            }
        )
    }
