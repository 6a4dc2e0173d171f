/*
 * A fragment that shows one news feed, chosen by the NewsFeedClientConfiguration in its arguments,
 * as one page of a paged section front. onCreate gets a NewsFeedProviderImpl from the factory and
 * listens to it; each non-null feed goes through updateViews, which shows either a purchase-flow
 * presenter in the alternate container (when the feed carries an asset) or the list handled by
 * News3000ListController. The controller is built in onViewCreated and uses the binding and banner
 * ad provider made in onCreateView. Page changes from SectionFrontChangeNotifier switch the active
 * state, which drives ad visibility and impression beacon posting. Subscriptions for the
 * fragment's lifetime go in disposeBag; subscriptions for the view's lifetime go in
 * viewDisposeBag.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.AdViewProviderOptions
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.AdViewAvailableWidth
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.SectionFrontBannerAdStorage
import fi.selbenix.maggio.library.ads.SectionFrontBannerAdViewProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentN3kListBinding
import fi.selbenix.maggio.library.ui.ContainerVisibilityListener
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.SectionFrontChangeNotifier
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.maggio.library.ui.applyEdgeToEdgeInsetsConsideringBottomTabBar
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class News3000Fragment : Fragment(), ViewModelUpdater.Listener, TabConfigEquality, ScrollableFragment, ContainerVisibilityListener,
SectionFrontChangeNotifier.FrontSectionChangeNotifierListener, NewsFeedProviderImpl.NewsFeedUpdateListener {

    /**
     * Page index read from the arguments, -1 when absent; onPageSelected and onCreateView compare
     * it with the selected page.
     */
    override var position: Int = 0
        private set

    ////////////////////////////////////////////////////////////////////////////////
    // Properties

    private var groupId: String? = null

    /**
     * Uses the typed getParcelable on API 33 and later. The final cast to a non-null type throws
     * if the argument is missing or of another type.
     */
    private val feedConfiguration by lazy {
        val bundle = requireArguments()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getParcelable("news_list_configuration", NewsFeedClientConfiguration::class.java)
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelable("news_list_configuration") as? NewsFeedClientConfiguration
        } as NewsFeedClientConfiguration
    }
    private var section: String? = null

    /**
     * True while this fragment's page is the selected one; onPageSelected updates it and pushes
     * each result into isActivePublisher for the beacon stream.
     */
    private var isActiveForTheUser = false
    private val isActivePublisher = BehaviorSubject.create<Boolean>()

    private var newsListController: News3000ListController? = null

    /**
     * Read from Provider.async on every access, so it stays null until the async provider exists
     * and is never cached here.
     */
    private val adViewProviderRegistry: AdViewProviderRegistry?
        get() = Provider.async?.adViewProviderRegistry

    private val userProfile = Provider.static.userProfile
    private var isDynamicContent = false
    private var latestNewsFeed: NewsFeed? = null
    private var binding: MFragmentN3kListBinding? = null
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null

    private var bannerAdViewProvider: SectionFrontBannerAdViewProvider? = null

    private val frontSectionChangeNotifier = Provider.static.sectionFrontChangeNotifier

    private var newsFeedProvider: NewsFeedProviderImpl? = null
    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    private var isAuthSection: Boolean = false

    private val remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator
    private var viewModelUpdater: ViewModelUpdater? = null

    /**
     * disposeBag is disposed in onDestroy; viewDisposeBag is only cleared in onDestroyView, so the
     * bag can be used again when the view is recreated.
     */
    private val disposeBag = CompositeDisposable()
    private val viewDisposeBag = CompositeDisposable()

    private val mediaUploadHelper = WebViewMediaUploadHelper(this)

    ////////////////////////////////////////////////////////////////////////////////
    // Implement News3000Fragment

    private fun setUpImpressionBeacons(newsListController: News3000ListController) {
        // Pairs the active flag with the visible indexes so the filter below can drop emissions
        // made while the page is inactive.
        data class CombinedValues(
          val isActive: Boolean,
          val indexes: Set<NewsListIndex>
        )

        // Nothing is subscribed when no impression beacon poster is available at the time the view
        // is created. The scan keeps (current, newly added); for example, {1,2} posts 1 and 2,
        // then {2,3} posts only 3. Inactive emissions are filtered before the scan, so a page that
        // becomes active again with the same {2,3} posts nothing.
        newsFeedProviderFactory?.impressionBeaconPoster?.let { impressionBeaconPoster ->
            Observable.combineLatest(isActivePublisher, newsListController.visibleNewsIndexesObservable) { isActive, indexes ->
                  CombinedValues(isActive, indexes)
              }
              .filter { it.isActive }
              .map { it.indexes }
              // Only indexes that were not visible in the previous emission are posted
              .scan(emptySet<NewsListIndex>() to emptySet<NewsListIndex>()) { (old, _), new -> new to (new - old) }
              .map { (_, added) -> added }
              .subscribeBy(
                onNext = { indexesSet ->
                    for (index in indexesSet) {
                        // Items whose chain has a null anywhere, or no beacons, are skipped.
                        val positionItem = newsListController.positionedItemAtIndex(index)
                        positionItem.article?.articleItem?.articleInfo?.article?.impressionBeacons?.let { beacons ->
                            impressionBeaconPoster.postToBeacons(beacons)
                        }
                    }
                }
              )
              .disposeIn(viewDisposeBag)
        }
    }

    private fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    /**
     * When the feed has an asset that equals the previous one, the container is visible and a
     * presenter exists, only the presenter's context is refreshed. Any other asset case disposes
     * the old presenter, hides the list and builds a new presenter. A feed without an asset tears
     * the presenter down and gives the feed to the list controller.
     */
    private fun updateViews(newsFeed: NewsFeed, previousNewsFeed: NewsFeed?) {
        // Returns early after onDestroyView has nulled the binding, so feed updates that arrive
        // without a view change nothing.
        val binding = binding ?: return
        val container = binding.mAlternateViewContainer
        val n3kContentView = binding.mN3kContentView
        val n3kContentScrollView = binding.mN3kContentScrollView
        newsFeed.asset?.also { redirectedAsset ->
            val isEqualAsset = redirectedAsset == previousNewsFeed?.asset
            val isContainerVisible = container.isVisible
            val presenter = purchaseFlowViewPresenter
            if (isEqualAsset && isContainerVisible && presenter != null) {
                presenter.updateContext()
            } else {
                if (presenter != null) {
                    presenter.dispose(animated = true)
                }

                container.isVisible = true
                n3kContentView.isVisible = false
                n3kContentScrollView.isVisible = false
                // The new presenter is created and stored inside the callback, not synchronously.
                Provider.purchaseFlowViewPresenterFactory.last { purchaseFlowViewPresenterFactory ->
                    val presenter = purchaseFlowViewPresenterFactory
                      ?.presenterFromAsset(
                        asset = redirectedAsset,
                        scope = viewLifecycleOwner.lifecycleScope,
                        containerView = container,
                        configuration = PurchaseFlowViewPresenter.Configuration(
                          fullScreen = true,
                          debuggable = true
                        ),
                        webViewMediaUploadHelper = mediaUploadHelper
                      ) {
                          // The trailing lambda given to presenterFromAsset pops this fragment,
                          // but only for dynamic content. A failure there is logged, not rethrown.
                          Provider.fragmentPresenter.last { fragmentPresenter ->
                              if (isDynamicContent && fragmentPresenter != null) {
                                  try {
                                      fragmentPresenter.popFragment()
                                  } catch (ex: Throwable) {
                                      Log.warn(ex)
                                  }
                              }
                          }
                      }
                    presenter?.presentView()
                    purchaseFlowViewPresenter = presenter
                }

                // Pull-to-refresh stays off while the purchase flow covers the list; the no-asset
                // branch turns it back on.
                binding.mNewsListRefreshContainer.isEnabled = false
            }
        } ?: run {
            purchaseFlowViewPresenter?.dispose(animated = true)
            purchaseFlowViewPresenter = null
            container.removeAllViews()
            container.isVisible = false
            n3kContentView.isVisible = true
            n3kContentScrollView.isVisible = true
            newsListController?.onFeedUpdated(newsFeed)
            binding.mNewsListRefreshContainer.isEnabled = true
        }
    }

    /**
     * True only when the tab has a feed URL equal to this fragment's URL; a tab without a news
     * feed config never matches.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val url = tabConfiguration.newsFeedConfig?.url
        return url != null && url == feedConfiguration.url
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // When the factory was unavailable in onCreate, there is no provider, so no
        // ViewModelUpdater is built for this instance. userVisibleHint is passed as the starting
        // visibility.
        val provider = newsFeedProvider ?: return

        viewModelUpdater = ViewModelUpdater(
          provider,
          this,
          userVisibleHint,
          remoteDataUpdateCoordinator
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registers the fragment for configuration callbacks from the context; onDetach
        // unregisters it.
        context.registerComponentCallbacks(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        newsListController?.onConfigurationChanged(newConfig)
    }

    override fun onContainerAppeared() {
        newsListController?.onContainerAppeared()
    }

    override fun onContainerDisappeared() {
        newsListController?.onContainerDisappeared()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The provider is obtained before the other arguments are read and is null when the
        // factory is not yet available.
        feedConfiguration.let {
            isAuthSection = it.sendAuthorizationHeader
            newsFeedProvider = newsFeedProviderFactory?.getNewsFeedProvider(it)
        }

        requireArguments().let {
            // Missing arguments fall back to position -1, a null group, an empty section and
            // non-dynamic content.
            position = it.getInt("position", -1)
            groupId = it.getString("group_id", null)
            section = it.getString(SECTION, "")
            isDynamicContent = it.getBoolean(IS_DYNAMIC_CONTENT, false)
        }

        // Auth sections reload whenever the JWT stream or the OAuth credentials change.
        if (isAuthSection) {
            Provider.asyncOptionalSingle { provider -> provider.entitlementsProvider }
              .toObservable()
              .flatMap {
                  val entitlementsProvider = it.value
                  // Without an entitlements provider, a single empty Optional is emitted, so the
                  // feed still updates once.
                  entitlementsProvider?.jwtObservable ?: Observable.just(Optional<String>(null))
              }
              .subscribeBy(onNext = { startFeedUpdate() })
              .disposeIn(disposeBag)

            Provider.asyncOptionalSingle { provider -> provider.oauth2LoginManager }
              .subscribeBy(onSuccess = { oAuth2LoginManager ->
                  oAuth2LoginManager.value?.credentialsDidChangeFlow?.onEach {
                      // Launched in lifecycleScope, so collection ends with the fragment's
                      // lifecycle.
                      startFeedUpdate()
                  }?.launchIn(lifecycleScope)
              })
              .disposeIn(disposeBag)
        }

        // Paired with removeListener in onDestroy.
        newsFeedProvider?.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val localBinding = MFragmentN3kListBinding.inflate(inflater, container, false)
        binding = localBinding

        val context = requireContext()
        // Held weakly, so the ad callback does not keep the parent view alive.
        val containerWeak = WeakReference(container)
        // The callback picks the ad request size. Preload takes the container's current width and
        // waits for containers. CalculateWidth uses the width it is given. Height comes from
        // adHeight or, when that is null, from the container.
        bannerAdViewProvider = SectionFrontBannerAdViewProvider(context, { adUnitID, adWidth, adViewBehavior, adHeight ->
            val viewGroup = containerWeak.get() ?: return@SectionFrontBannerAdViewProvider null

            val adRequestOptimumWidthDp: Int
            val adRequestWaitsForContainers: Boolean
            when (adWidth) {
                is AdViewAvailableWidth.Preload -> {
                    adRequestOptimumWidthDp = Helpers.convertPixelsToDp(context, viewGroup.width).toInt()
                    adRequestWaitsForContainers = true
                }

                is AdViewAvailableWidth.CalculateWidth -> {
                    adRequestOptimumWidthDp = adWidth.availableWidth.toInt()
                    adRequestWaitsForContainers = false
                }
            }

            val adRequestOptimumHeightDp = adHeight?.toInt() ?: Helpers.convertPixelsToDp(context, viewGroup.height).toInt()

            // For example, Preload before the container is laid out gives width 0, so no ad view
            // is requested.
            if (adRequestOptimumWidthDp == 0) {
                return@SectionFrontBannerAdViewProvider null
            }

            adViewProviderRegistry?.createAdView(
              adUnitID,
              adViewBehavior,
              adRequestOptimumWidthDp,
              adRequestOptimumHeightDp,
              adRequestWaitsForContainers,
              adViewProviderOptions = AdViewProviderOptions(contentUrl = null)
            )
        }, sectionFrontAdStorage = SectionFrontBannerAdStorage())

        // Covers a view recreated while the page is already selected.
        if (isActiveForTheUser) {
            bannerAdViewProvider?.adsAreVisible = true
        }
        frontSectionChangeNotifier.addListener(this)

        // Checks the current page right away, so a fragment created on the selected page becomes
        // active without waiting for a change event.
        val currentVisibleSection = frontSectionChangeNotifier.currentPage
        if (currentVisibleSection == position) {
            onPageSelected(position)
        }

        // The bottom inset is applied to the content view only when the tab bar is hidden.
        applyEdgeToEdgeInsetsConsideringBottomTabBar { insets, isTabBarVisible ->
                    if (!isTabBarVisible) {
                        localBinding.mN3kContentView.updatePadding(bottom = insets.bottom)
                    }
        }

        return localBinding.root
    }

    override fun onDestroy() {
        // The updater, listeners, ad provider and fragment-lifetime subscriptions are all released
        // here; the references are then nulled.
        viewModelUpdater?.onDestroy()
        frontSectionChangeNotifier.removeListener(this)
        newsFeedProvider?.removeListener(this)
        bannerAdViewProvider?.invalidate()
        disposeBag.dispose()

        viewModelUpdater = null
        newsListController = null
        bannerAdViewProvider = null

        super.onDestroy()
    }

    override fun onDestroyView() {
        // The controller outlives the view and is only dropped in onDestroy.
        newsListController?.onDestroyView()

        newsListController?.viewDidDisappear() ?: Log.warn("missed n3k viewDidDisappear event")
        // Cleared rather than disposed, so onViewCreated can add to the bag again.
        viewDisposeBag.clear()

        binding = null

        super.onDestroyView()
    }

    override fun onDetach() {
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onNewsFeedUpdated(id: String, newsFeed: NewsFeed?) {
        // A null feed is ignored and latestNewsFeed keeps the last one. The old value is passed to
        // updateViews before it is replaced, so that assets can be compared.
        newsFeed?.let {
            updateViews(newsFeed, latestNewsFeed)
            latestNewsFeed = newsFeed
        }
    }

    /**
     * Only transitions change ad visibility. For example, with position 2, selecting 2 while
     * inactive makes the page active and shows ads, and selecting 3 makes it inactive. The flag is
     * published on every call, even when it is unchanged.
     */
    override fun onPageSelected(position: Int) {
        if (isActiveForTheUser && this.position != position) {
            isActiveForTheUser = false
            bannerAdViewProvider?.adsAreVisible = false
        } else if (!isActiveForTheUser && this.position == position) {
            isActiveForTheUser = true
            bannerAdViewProvider?.adsAreVisible = true
        }
        isActivePublisher.onNext(isActiveForTheUser)
    }

    override fun onResume() {
        super.onResume()

        // Each resume asks the provider for fresh data.
        startFeedUpdate()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val anchor = view

        // The id string uses "group" when groupId is null, so position 3 gives "group-3".
        val newController = News3000ListController(
          requireActivity(),
          userProfile,
          feedConfiguration,
          section ?: "",
          groupId,
          "${groupId ?: "group"}-$position",
          view,
          view.findViewById<TouchInterceptorFrameLayout>(R.id.m_n3k_content_view),
          newsFeedProvider?.url,
          newsFeedProvider,
          isDynamicContent,
          bannerAdViewProvider = bannerAdViewProvider,
          scope = lifecycleScope
        )

        // When there is no connection, the refresh indicator is cancelled instead of starting an
        // update.
        newController.requestFeedRefreshObservable.subscribeBy(
          onNext = {
              runIfInternet(context, action = {
                  startFeedUpdate()
              }, failureAction = {
                  newsListController?.cancelRefreshing()
              })
          }
        ).disposeIn(viewDisposeBag)

        newsListController = newController
        // viewDidAppear is deferred with post until the current message has run; onDestroyView
        // sends the matching viewDidDisappear.
        anchor.post {
            newsListController?.viewDidAppear() ?: Log.warn("missed n3k viewDidAppear event")
        }

        setUpImpressionBeacons(newController)

        newController.externalUrlOpenObservable.subscribeBy(onNext = { url ->
            context?.also {
                CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it)
            }
        }).disposeIn(viewDisposeBag)

        applyEdgeToEdgeInsetsConsideringBottomTabBar { insets, isTabBarVisible ->
                    if (!isTabBarVisible) {
                        // The binding is read when the callback runs, so after onDestroyView the
                        // padding is skipped.
                        binding?.mN3kContentScrollView?.updatePadding(bottom = insets.bottom)
                    }
        }
    }

    override fun onViewModelUpdate(viewModel: ViewModel) {
        newsListController?.setViewModel(viewModel)
    }

    override fun resetScroll() {
        newsListController?.scrollToTop()
    }

    @Suppress("DeprecatedCallableAddReplaceWith")
    @Deprecated("Deprecated in Java")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Auth sections reload when they become visible to the user.
        if (isVisibleToUser && isAuthSection) {
            startFeedUpdate()
        }
    }

    companion object {
        const val SECTION = "section"
        const val IS_DYNAMIC_CONTENT = "is_dynamic_content"

        @JvmStatic
        fun newInstance(position: Int,
                        configuration: NewsFeedClientConfiguration,
                        groupId: String,
                        section: String,
                        isDynamicContent: Boolean = false) = News3000Fragment().apply {
            // These keys must match those read in onCreate and by feedConfiguration.
            arguments = bundleOf(
              "position" to position,
              "news_list_configuration" to configuration,
              "group_id" to groupId,
              SECTION to section,
              IS_DYNAMIC_CONTENT to isDynamicContent,
            )
        }
    }
}
