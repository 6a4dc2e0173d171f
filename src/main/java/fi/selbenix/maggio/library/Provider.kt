package fi.selbenix.maggio.library

import android.content.Context
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleCoroutineScope
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.liveaudio.LiveAudioPlayer
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.ImageLoaders
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.UniversalLinkOpener
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject
import org.chromium.net.CronetEngine

/**
 * Where the app's shared objects are found. [static] is set by the Application before any component
 * is built; [async] holds what StandaloneApp builds once the app config is ready, and is null
 * again while the app is reset. The wrappers hold what the library activity or the app hands out.
 */
internal object Provider {
    lateinit var static: StaticProvider

    private val asyncSubject = BehaviorSubject.createDefault(Optional<AsyncProvider>(null))

    var async: AsyncProvider?
        get() = asyncSubject.value?.value
        set(value) = asyncSubject.onNext(Optional(value))

    // Held while an activity lives: updated by LibraryActivity, withheld while it is stopped.
    val activityScope = ProviderActivityLifecycleCurrentValueWrapper<LifecycleCoroutineScope>()
    val uiContext = ProviderActivityLifecycleCurrentValueWrapper<Context>()
    val windowInsets = ProviderActivityLifecycleCurrentValueWrapper<WindowInsetsCompat>()
    val fragmentPresenter = ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter>()
    val navigationCoordinator = ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator>()
    val universalLinkOpener = ProviderActivityLifecycleCurrentValueWrapper<UniversalLinkOpener>()
    val libraryViewController = ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController>()
    val iapRestorer = ProviderActivityLifecycleCurrentValueWrapper<IapRestorer>()
    val newsArticleOpenerFactory = ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory>()
    val purchaseFlowViewPresenterFactory = ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory>()

    // Set once by the app.
    val adManager = ProviderSingleOptionalWrapper<AdManager>()
    val bookLibraryController = ProviderSingleOptionalWrapper<BookLibraryController>()
    val liveAudioPlayer = ProviderSingleOptionalWrapper<LiveAudioPlayer>()
    val editionsStandalone = ProviderSingleOptionalWrapper<EditionsStandalone>()
    val newsCache = ProviderSingleOptionalWrapper<NewsCache>()
    val sharedCronetEngine = ProviderSingleOptionalWrapper<CronetEngine>()
    val imageLoading = ProviderSingleWrapper<ImageLoaders>()

    /** The value that [get] reads from the async provider, once there is one. */
    fun <T : Any> asyncSingle(get: (AsyncProvider) -> T): Single<T> =
        asyncSubject.filter { it.hasValue }.take(1).singleOrError().map { get(it.require()) }

    /** Like [asyncSingle], for a value that the async provider may not hold. */
    fun <T> asyncOptionalSingle(get: (AsyncProvider) -> T?): Single<Optional<T>> =
        asyncSubject.filter { it.hasValue }.take(1).singleOrError().map { Optional(get(it.require())) }
}
