/*
 * Runs a news search screen. A query submitted in the search view goes to the interactor built in
 * onCreate from the URL search template, and each result from its contentAvailable stream is
 * pushed into the News3000ListController that draws the list. That controller is only built after
 * the view is posted, so results arriving earlier only update the shared currentFeed, which
 * configureListController later replays. The query and the last feed live in the companion object,
 * so a recreated view restores its text and results. Interactor subscriptions end in onDestroy,
 * controller subscriptions in onDestroyView, and the status bar appearance saved in onCreateView
 * is restored in onDestroyView.
 */
package fi.selbenix.maggio.library.news

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.common.utils.DarkModeKt
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.applyEdgeToEdgeInsetsConsideringBottomTabBar
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * Implements TabVisibility to refocus the search field when its tab is shown, and registers itself
 * as component callbacks on the context it attaches to.
 */
class SearchNewsFragment : androidx.fragment.app.Fragment(), TabVisibility, ComponentCallbacks2 {

    private var searchView: androidx.appcompat.widget.SearchView? = null
    
    private val userProfile = Provider.`static`.userProfile
    private val remoteDataUpdateCoordinator = Provider.`static`.remoteDataUpdateCoordinator

    private var interactor: SearchNewsInteractor? = null

    /**
     * Replaced on every configureListController call, and the previous controller is told it
     * disappeared first.
     */
    private var newsListViewController: News3000ListController? = null

    /**
     * Holds the interactor subscription for the whole fragment lifetime and is cleared in
     * onDestroy.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Holds subscriptions to the current list controller and is cleared in onDestroyView, so they
     * never outlive the view they were made for.
     */
    private val viewDisposeBag = CompositeDisposable()

    private fun configureListController(view: View) {
        val activity = this.getActivity() ?: return
        // With no news tab or no feed config this returns early, so no list controller exists and
        // results are never shown.
        val tabConfig = this.userProfile.tabConfigurations?.firstOrNull { it.isNewsTab } ?: return
        val newsFeedConfig = tabConfig.newsFeedConfig ?: return

        // Fallback chain: with no tab group name argument both tabGroupConfig and tabGroupId are
        // null, giving "search". With tabGroupId "news" and a config lacking searchFeedId, the id
        // is "news".
        val newsFeedId = this.tabGroupConfig?.searchFeedId ?: tabGroupId ?: this.tabGroupConfig?.name ?: "search"

        val controller = News3000ListController(
            activity = activity,
            userProfile = userProfile,
            feedConfiguration = newsFeedConfig,
            section = "search",
            groupId = tabGroupId,
            id = newsFeedId,
            view = view,
            contentView = view.findViewById(R.id.m_n3k_content_view),
            feedUrl = null,
            articleOpener = { article ->
                val opener = Provider.newsArticleOpenerFactory.value?.newArticleOpener() ?: return@News3000ListController
                this.newsListViewController?.setViewModel(ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating))

                opener.openRemoteArticle(article = article, source = NavigationSource.SectionFront("search")) {
                    // Called back by the opener once it finishes, replacing the loading state set
                    // just above with an empty loaded state.
                    this.newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                }
            },
            bannerAdViewProvider = null,
            scope = lifecycleScope,
        )

        // A pull to refresh re-runs the interactor only when online, and new results arrive
        // through the contentAvailable subscription from onCreate. Offline, the controller's
        // refresh indicator is cancelled instead.
        controller.requestFeedRefreshObservable.subscribeBy(
            onNext = {
                runIfInternet(context, action = {
                    interactor?.refresh()
                }, failureAction = {
                    this@SearchNewsFragment.newsListViewController?.cancelRefreshing()
                })
            }
        ).disposeIn(viewDisposeBag)

        this.newsListViewController?.viewDidDisappear()
        this.newsListViewController = controller
        // Starts from an empty loaded state; the replay below then fills it only when a query is
        // still active.
        controller.setViewModel(ViewModel.newLoadedViewModel(null))

        // Set the current feed if it currently exists and the search term isn't empty.
        currentFeed?.let { feed -> if (currentQuery.isNotEmpty()) controller.onFeedUpdated(feed) }

        // Called after the feed replay so the controller appears with its restored content.
        controller.viewDidAppear()

        // The list begins in the library background and switches to the active color only when
        // non-empty results arrive.
        this@SearchNewsFragment.setInactiveColor()

        // Skipped when the fragment has no context.
        controller.externalUrlOpenObservable.subscribeBy(
            onNext = { url ->
                context?.let { CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it) }
            }
        ).disposeIn(viewDisposeBag)
    }

    private fun configureSearchView(searchView: androidx.appcompat.widget.SearchView): androidx.appcompat.widget.SearchView {
        customizeSearchView(searchView)

        searchView.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {

            // Shows loading, starts the search, hides the keyboard by clearing focus, then records
            // the query; returning true marks the submission as handled.
            override fun onQueryTextSubmit(query: String): Boolean {
                this@SearchNewsFragment.newsListViewController?.setViewModel(ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating))

                interactor?.update(query)
                searchView.clearFocus()
                currentQuery = query

                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Clearing the text resets the shared query and feed, empties the list and returns
                // to the inactive color. Returning true consumes the event.
                if (newText.isEmpty()) {
                    // The text has been cleared, so reset the news feed to empty.
                    currentQuery = ""
                    currentFeed = null
                    this@SearchNewsFragment.newsListViewController?.onFeedUpdated(NewsFeedParser.emptyFeed())
                    // Set the news list view model to empty.
                    this@SearchNewsFragment.newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                    setInactiveColor()
                    this@SearchNewsFragment.newsListViewController?.scrollToTop()

                    return true
                }

                // Partial text is stored so it survives view recreation, but no search runs until
                // submit; returning false leaves the widget's default handling.
                currentQuery = newText
                return false
            }
        })

        return searchView
    }

    private fun customizeSearchView(searchView: SearchView) {
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = getString(R.string.ui_news_search_hint)
    }

    /**
     * False when there are no arguments or the key was never set.
     */
    private val showCloseButton: Boolean
        get() = getArguments()?.getBoolean(SHOW_CLOSE_BUTTON_KEY) ?: false

    private fun getTabGroupConfigProvider(): TabGroupConfigProvider? {
        return Provider.async?.applicationConfig
    }

    private fun setActiveColor() = newsListViewController?.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

    private fun setInactiveColor() = context?.let {
        newsListViewController?.setBackgroundColor(it.getColor(R.color.m_library_background))
    }

    private fun showEmptyResultsToast() {
        val message = getString(R.string.ui_news_search_empty_result)
        val toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Null until onCreateView finds a window, and onDestroyView skips restoring while it is null.
     */
    private var previousIsAppearanceLightStatusBars: Boolean? = null

    private var tabGroupConfig: TabGroupConfig? = null
    private var tabGroupId: String? = null

    /**
     * Overrides
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Paired with the unregister in onDetach.
        context.registerComponentCallbacks(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the argument is missing or the config provider is unavailable.
        tabGroupConfig = getArguments()?.getString(TAB_GROUP_NAME_KEY)?.let { getTabGroupConfigProvider()?.getGroupConfig(it) }
        tabGroupId = getArguments()?.getString(TAB_GROUP_NAME_KEY)

        val urlSearchTemplate = getArguments()?.getString(URL_SEARCH_TEMPLATE)
        // Without a search template no interactor exists, so submit and refresh do nothing.
        urlSearchTemplate?.let {
            val interactor = SearchNewsInteractor(it, tabGroupConfig?.searchFeedId)
            interactor.contentAvailable.subscribeBy(
                onNext = { result ->
                    val feed = result.feed
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(feed))
                    newsListViewController?.onFeedUpdated(feed)
                    newsListViewController?.scrollToTop()

                    if (feed?.items?.isEmpty() == true) {
                        setInactiveColor()
                        showEmptyResultsToast()
                    } else {
                        setActiveColor()
                    }

                    currentFeed = feed
                }
            ).disposeIn(disposeBag)

            this.interactor = interactor
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.m_fragment_search_news, container, false)

        val searchView = view.findViewById<androidx.appcompat.widget.SearchView?>(R.id.m_search_news_search_view)
        val closeButton = view.findViewById<Button?>(R.id.m_search_close_button)
        val toolbarView = view.findViewById<View>(R.id.m_search_toolbar)!!
        val scrollView = view.findViewById<View>(R.id.m_n3k_content_scroll_view)!!

        toolbarView.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))
        view.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

        // Restores the shared query text without submitting it.
        searchView?.setQuery(currentQuery, false)

        this.searchView = configureSearchView(searchView!!)

        closeButton?.visibility = if (showCloseButton) View.VISIBLE else View.GONE

        // From API 33 the typed getParcelable is used; older versions use the deprecated untyped
        // call.
        val toolbarColorParcel = this.getArguments()?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelable<ColorGroup>(TOOLBAR_TINT_COLOR_KEY)
            }
        }

        // Uses the tint color from the arguments when present, otherwise the default foreground.
        toolbarColorParcel?.let {
            closeButton?.setTextColor(it.colorForCurrentTheme(context))
        } ?: run {
            closeButton?.setTextColor(ColorGroup.defaultForeground.colorForCurrentTheme(context))
        }

        closeButton?.setOnClickListener {
            // Pops the fragment of the most recent presenter.
            Provider.fragmentPresenter.last { it?.popFragment() }
        }
        closeButton?.text = getString(R.string.ui_close_button)

        // The top inset always pads the toolbar. The bottom inset pads the list only with a close
        // button or a non-standard tab bar.
        applyEdgeToEdgeInsetsConsideringBottomTabBar { insets, isStandardTabBar ->
            toolbarView.setPadding(toolbarView.paddingLeft, insets.top, toolbarView.paddingRight, toolbarView.paddingBottom)
            if (showCloseButton || !isStandardTabBar) {
                scrollView.setPadding(scrollView.paddingLeft, scrollView.paddingTop, scrollView.paddingRight, insets.bottom)
            }
        }
        activity?.window?.let {
            val insetsController = WindowInsetsControllerCompat(it, it.decorView)
            previousIsAppearanceLightStatusBars = insetsController.isAppearanceLightStatusBars
            // Status bar icons turn light-appearance when dark mode is off; the previous setting
            // was saved one line above for onDestroyView.
            insetsController.isAppearanceLightStatusBars = !DarkModeKt.isDarkModeEnabled(requireContext())
        }
        return view
    }

    override fun onDestroy() {
        searchView?.clearFocus()
        newsListViewController?.viewDidDisappear()
        // Ends the interactor subscription; the shared query and feed are left untouched for the
        // next instance.
        disposeBag.clear()
        
        super.onDestroy()
    }

    override fun onDestroyView() {
        searchView = null
        // The list controller subscriptions made with this view end together with the view.
        viewDisposeBag.clear()

        val isAppearanceLightStatusBars = previousIsAppearanceLightStatusBars
        val window = getActivity()?.window
        val view = getView()

        // Restores the saved status bar appearance using the view, before super.onDestroyView
        // runs.
        if (isAppearanceLightStatusBars != null && window != null && view != null) {
            WindowInsetsControllerCompat(window, view).isAppearanceLightStatusBars = isAppearanceLightStatusBars
        }

        super.onDestroyView()
    }

    override fun onDetach() {
        // Undoes the registration from onAttach; requireContext throws if no context is attached.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    /**
     * Brings up the keyboard if tab is opened and query is empty.
     * SearchView widget need to be reinitialized to give focus to the SearchView.
     */
    override fun onTabVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            // With no search view, queryEmpty is false and nothing happens.
            val queryEmpty = searchView?.query?.isEmpty() ?: false
            if (queryEmpty && currentQuery.isEmpty()) {
                // Toggling iconified twice reinitializes the widget so it takes focus and shows
                // the keyboard.
                searchView?.setIconified(true)
                searchView?.setIconified(false)
            }
        }
    }

    /**
     * Memory trim levels are ignored.
     */
    override fun onTrimMemory(level: Int) = Unit

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posted so the list controller is built after the view has been attached and laid out.
        view.post { configureListController(view) }
    }

    companion object {
        private const val URL_SEARCH_TEMPLATE = "URL_SEARCH_TEMPLATE"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"
        private const val SHOW_CLOSE_BUTTON_KEY = "SHOW_CLOSE_BUTTON_KEY"
        private const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        /**
         * Companion fields are shared by every instance of this fragment and outlive any single
         * instance.
         */
        private var currentQuery: String = ""
        private var currentFeed: NewsFeed? = null

        /**
         * Optional values are written only when non-null, so missing ones fall back to the
         * defaults read elsewhere: no close button and the default foreground color.
         */
        fun create(urlSearchTemplate: String, tabGroupName: String, showCloseButton: Boolean? = null, toolbarTintColor: ColorGroup? = null): SearchNewsFragment {

            val fragment = SearchNewsFragment()
            val argument = Bundle()
            argument.putString(URL_SEARCH_TEMPLATE, urlSearchTemplate)
            argument.putString(TAB_GROUP_NAME_KEY, tabGroupName)
            showCloseButton?.let { argument.putBoolean(SHOW_CLOSE_BUTTON_KEY, it) }
            toolbarTintColor?.let { argument.putParcelable(TOOLBAR_TINT_COLOR_KEY, it) }

            fragment.setArguments(argument)
            return fragment
        }
    }
}
