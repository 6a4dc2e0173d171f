/*
 * Shows the local news tab. On view creation it builds a list controller, an editor presenter and
 * a feed interactor for the tab group, then loads the front. A load starts in three ways: at the
 * end of onViewCreated, when the controller asks for a refresh (only with internet), or when the
 * saved feed ids change. Each load first checks the ids: with none, the editor's empty page opens;
 * otherwise a loading model is shown and the interactor is asked, and its listener callbacks pass
 * the feed or the failure to the list controller. The view-scoped objects, the binding and the
 * subscriptions are released in onDestroyView.
 */
package fi.selbenix.maggio.library.localnews

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MLocalN3kContainerBinding
import fi.selbenix.maggio.library.ui.ContainerVisibilityListener
import fi.selbenix.maggio.library.ui.KEY_TAB_GROUP_ID
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.applyEdgeToEdgeInsetsConsideringBottomTabBar
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * The local news tab (a tab group with a feed selection editor): the feeds that the reader has
 * picked, merged into one front by the tab group's merge function. With no feed picked, or on
 * the toolbar's button, the group's editor page is shown over the list.
 */
class LocalNews3000Fragment : Fragment(), LocalNewsFeedInteractor.LocalNewsFeedInteractorListener,
    LocalNewsEditorPresenter.Listener, ScrollableFragment, ContainerVisibilityListener {

    private val userProfile = Provider.static.userProfile
    private val localNewsFeedIdListManager = Provider.static.localNewsFeedIdListManager
    /**
     * Forced non-null on first use, so a fragment built without create, and so without this
     * argument, throws here.
     */
    private val tabGroupName: String by lazy { requireArguments().getString(KEY_TAB_GROUP_ID)!! }
    /**
     * Looked up once. It is null when the async provider or its config is not available, and then
     * onViewCreated logs and leaves the view empty.
     */
    private val tabGroupConfig: TabGroupConfig? by lazy {
        Provider.async?.applicationConfig?.getGroupConfig(tabGroupName)
    }

    /**
     * The binding and the three objects below exist only between view creation and onDestroyView.
     * Callbacks that arrive outside that span do nothing, because every use goes through a safe
     * call.
     */
    private var binding: MLocalN3kContainerBinding? = null
    private var interactor: LocalNewsFeedInteractor? = null
    private var editorPresenter: LocalNewsEditorPresenter? = null
    private var listController: News3000ListController? = null
    /**
     * Cleared in onDestroyView. Each new view adds its own subscriptions to it again.
     */
    private val disposeBag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val localBinding = MLocalN3kContainerBinding.inflate(inflater, container, false)
        binding = localBinding
        localBinding.localNewsToolbar.mLocalNewsEditButton.setText(R.string.ui_local_news_edit_button)
        localBinding.localNewsToolbar.mLocalNewsEditButton.setOnClickListener { openEditor(Screen.EDITOR) }
        // Also runs here, before the config check, so the toolbar title is set even when
        // onViewCreated returns early.
        updateTitle()
        return localBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        val config = tabGroupConfig ?: run {
            Log.error("No tab group config for the local news tab $tabGroupName")
            return
        }
        val activity = requireActivity()

        // If feedConfiguration gives null, the return leaves onViewCreated at once. The
        // controller, presenter and interactor then stay null, and no load starts.
        val controller = News3000ListController(
            activity = activity,
            userProfile = userProfile,
            feedConfiguration = feedConfiguration(config) ?: return,
            section = tabGroupName,
            groupId = tabGroupName,
            id = "local-$tabGroupName",
            view = view,
            contentView = binding.mN3kContentView,
            feedUrl = null,
            bannerAdViewProvider = null,
            scope = viewLifecycleOwner.lifecycleScope,
        )
        listController = controller
        // Without internet the controller's refresh is cancelled instead of a load being started.
        controller.requestFeedRefreshObservable.subscribeBy(onNext = {
            runIfInternet(context, action = { updateFeed() }, failureAction = { controller.cancelRefreshing() })
        }).disposeIn(disposeBag)
        controller.externalUrlOpenObservable.subscribeBy(onNext = { url ->
            context?.let { CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it) }
        }).disposeIn(disposeBag)
        // Posted to run later on the main thread. listController is read again at that point,
        // because the view may already be destroyed.
        view.post { listController?.viewDidAppear() }

        editorPresenter = LocalNewsEditorPresenter(config, binding.mLocalNewsContent, Provider.static.assetPackHtmlProvider)
            .also { it.listener = this }
        interactor = LocalNewsFeedInteractor(config, viewLifecycleOwner.lifecycleScope).also { it.addListener(this) }

        // A new pick of feeds, saved in the editor, is merged at once.
        localNewsFeedIdListManager.updatedIdsObservable.subscribeBy(onNext = {
            updateTitle()
            updateFeed()
        }).disposeIn(disposeBag)

        // The top inset pads the whole container. The bottom inset pads the list only when no
        // bottom tab bar takes it.
        applyEdgeToEdgeInsetsConsideringBottomTabBar { insets, hasBottomTabs ->
            binding.root.setPadding(binding.root.paddingLeft, insets.top, binding.root.paddingRight, binding.root.paddingBottom)
            if (!hasBottomTabs) {
                binding.mN3kContentView.setPadding(0, 0, 0, insets.bottom)
            }
        }

        updateFeed()
    }

    /**
     * The first picked feed's configuration, for its article display settings; the news config's
     * own when none is picked.
     */
    private fun feedConfiguration(config: TabGroupConfig): NewsFeedClientConfiguration? {
        val tabs = userProfile.tabConfigurations.orEmpty()
        // Example: with ids [a, b], where tab a has no newsFeedConfig and tab b has one, b's
        // configuration is used. If no picked tab has one, the news config is asked using the
        // group's merge-function feed identifier, or the group name when that identifier is null.
        return localNewsFeedIdListManager.ids.firstNotNullOfOrNull { id ->
            tabs.firstOrNull { it.identifier == id }?.newsFeedConfig
        } ?: userProfile.appConfig?.newsConfig?.newsFeedClientConfiguration(config.feedMergeFunctionFeedIdentifier ?: config.name)
    }

    /** The names of the picked feeds' tabs, in the order picked. */
    private fun updateTitle() {
        val tabs = userProfile.tabConfigurations.orEmpty()
        val names = localNewsFeedIdListManager.ids.mapNotNull { id -> tabs.firstOrNull { it.identifier == id }?.name }
        // Picked tabs named North and South give "North, South". When no name is found, the title
        // falls back to the tab group name.
        binding?.localNewsToolbar?.mLocalNewsTitle?.text = names.joinToString(", ").ifEmpty { tabGroupName }
    }

    private fun updateFeed() {
        // With no saved ids the list gets a null feed and the editor's empty page opens, and the
        // interactor is not called.
        if (localNewsFeedIdListManager.ids.isEmpty()) {
            listController?.onFeedUpdated(null)
            openEditor(Screen.EMPTY_IDS_LIST)
            return
        }
        listController?.setViewModel(ViewModel.newLoadingViewModel(true))
        interactor?.update()
    }

    private fun openEditor(screen: Screen) {
        val presenter = editorPresenter ?: return
        // The presenter is disposed before every opening, whatever screen it is showing at the
        // time.
        presenter.dispose()
        presenter.openEditorAt(screen)
    }

    override fun onUpdateContent(newsFeed: NewsFeed) {
        listController?.onFeedUpdated(newsFeed)
    }

    override fun onFailUpdatingContent(exc: Exception) {
        Log.warn("Local news feed could not be updated: $exc")
        listController?.setViewModel(ViewModel.newLoadingFailedViewModel())
    }

    override fun onCloseButtonClicked(selectionChanged: Boolean) {
        editorPresenter?.dispose()
        // A change is merged through the saved ids' notification. Without any feed picked the
        // page telling so comes back.
        if (localNewsFeedIdListManager.ids.isEmpty()) {
            openEditor(Screen.EMPTY_IDS_LIST)
        }
    }

    override fun resetScroll() {
        listController?.scrollToTop()
    }

    override fun onContainerAppeared() {
        listController?.onContainerAppeared()
    }

    override fun onContainerDisappeared() {
        listController?.onContainerDisappeared()
    }

    /**
     * The listener is removed before the interactor is dropped, so later results do not reach this
     * fragment. The list controller gets viewDidDisappear before onDestroyView.
     */
    override fun onDestroyView() {
        interactor?.removeListener(this)
        interactor = null
        editorPresenter?.dispose()
        editorPresenter = null
        listController?.viewDidDisappear()
        listController?.onDestroyView()
        listController = null
        disposeBag.clear()
        binding = null
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun create(tabGroupName: String): LocalNews3000Fragment = LocalNews3000Fragment().apply {
            // Holds the tab group name that tabGroupName reads, which also keys the config lookup
            // and the list id "local-<name>".
            arguments = bundleOf(KEY_TAB_GROUP_ID to tabGroupName)
        }
    }
}
