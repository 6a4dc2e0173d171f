/*
 * Builds news feed providers for feed URLs, wiring each one to an in-memory download, a
 * NewsFeedCache in a folder named after the URL under assetsBaseDir, and a NewsFeedDownloader that
 * looks up auth tokens according to the feed's configured refresh mode. The public
 * getNewsFeedProvider overloads all end in the Single<MergeCaller> overload, which keeps one
 * provider per feed URL string and can tie it to shared-state changes. getTemporalFeedProvider
 * skips that cache. purgeOldFeedFolders deletes asset folders that match neither a given URL nor a
 * local tab group.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.io.File
import java.util.concurrent.Executor

/** Creates and caches [NewsFeedProviderImpl] providers. */
class NewsFeedProviderFactory(
    private val downloadQueue: IUrlDownloadQueue,
    val mraidFileProvider: () -> Any?,
    private val assetsBaseDir: String,
    val feedTransformer: FeedTransformer?,
    private val feedUrlProvider: (String) -> String?,
    private val mergeConfigProvider: (String) -> NewsFeedMergeConfiguration?,
    private val newsFeedConfigProvider: (String) -> NewsFeedClientConfiguration?,
    private val mergeCallerFactory: MergeCallerFactory,
    private val localTabGroupIds: List<String>?,
    val impressionBeaconPoster: ImpressionBeaconPoster,
    private val appLifecycle: ApplicationLifecycle,
    private val entitlementsProvider: EntitlementsProvider?,
    private val oAuth2LoginManager: OAuth2LoginManager?,
    private val disposeBag: CompositeDisposable,
    private val scope: CoroutineScope,
    private val sharedStateStorage: SharedStateStorage,
) {
    /**
     * Keyed by the exact feedUrl string passed in, so two different spellings of one address
     * produce two separate providers.
     */
    private val newsFeedProviders = HashMap<String, NewsFeedProviderImpl>()
    private val backgroundExecutor: Executor = ExecutorPool.INSTANCE.cpuExecutor
    private val fsExecutor: Executor = ExecutorPool.INSTANCE.fsExecutor
    private val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor.INSTANCE
    private val sectionFrontVisibilityTracker: SectionFrontVisibilityTracker =
        Provider.static.sectionFrontVisibilityTracker

    /** Creates or returns an existing news feed provider for the given parameters. */
    fun getNewsFeedProvider(
        feedUrl: String,
        mergeConfig: NewsFeedMergeConfiguration?,
        updateOnFeedStorePrefixChangeIf: Set<String>
    ): NewsFeedProviderImpl {
        // mergeCaller stays null when mergeConfig is null. It is built before the cache lookup, so
        // it is also built when a cached provider is returned and then goes unused.
        val mergeCaller = mergeConfig?.let { mergeCallerFactory.make(mergeConfig) }
        return getNewsFeedProvider(feedUrl, mergeCaller, updateOnFeedStorePrefixChangeIf)
    }

    /** Creates or returns an existing news feed provider for the given configuration. */
    fun getNewsFeedProvider(configuration: NewsFeedClientConfiguration): NewsFeedProviderImpl {
        val mergeCaller = configuration.mergeConfig?.let { mergeCallerFactory.make(it) }
        // triggerRefreshOnStoreKeys becomes the set of shared-state keys that force this provider
        // to refresh.
        return getNewsFeedProvider(configuration.url, mergeCaller, configuration.triggerRefreshOnStoreKeys)
    }

    /**
     * Always builds a new provider. When skipFilesystemEscape is non-null it replaces feedUrl as
     * the key given to the cache and the downloader; the folder name still comes from feedUrl.
     */
    private fun newsFeedProviderFactory(
        feedUrl: String,
        skipFilesystemEscape: String?,
        mergeCaller: Single<MergeCaller>?
    ): NewsFeedProviderImpl {
        // error() throws IllegalStateException when getUrlFromString returns null.
        val url = URLDownload.getUrlFromString(feedUrl) ?: error("Invalid URL.")
        // purgeOldFeedFolders derives folder names the same way. If the two derivations drift
        // apart, folders of live feeds would be deleted.
        val baseFolder = File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(feedUrl)!!)
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        val feedCache = NewsFeedCache(
            feedUrl,
            File(baseFolder, "feed_cache").absolutePath!!,
            fsExecutor,
            feedTransformer,
            skipFilesystemEscape ?: feedUrl
        )
        // Configuration is looked up by the download's URL string, not by the raw feedUrl. If
        // there is no configuration, both skip flags are false and no authorization is sent.
        val skipBackgroundRefresh = newsFeedConfigProvider(download.url.toString())?.skipBackgroundRefresh ?: false
        val skipHiddenRefresh = newsFeedConfigProvider(download.url.toString())?.skipHiddenRefresh ?: false
        val authRefreshMode =
            newsFeedConfigProvider(download.url.toString())?.authRefreshMode
                ?: NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization
        // The provider receives lambdas, not values, so background state and section-front
        // visibility are read whenever the provider asks. It also gets a factory that builds a
        // downloader from an argument the provider supplies.
        return NewsFeedProviderImpl(
            download.url.toString(),
            skipHiddenRefresh,
            skipBackgroundRefresh,
            { appLifecycle.appInBackground },
            { sectionFrontVisibilityTracker.isSectionFrontVisible(download.url.toString()) },
            {
                NewsFeedDownloader(
                    downloadQueue,
                    download,
                    feedCache,
                    it,
                    mergeCaller,
                    mainThreadExecutor,
                    feedTransformer,
                    skipFilesystemEscape ?: feedUrl,
                    backgroundExecutor,
                    fsExecutor,
                    disposeBag,
                    scope,
                    authTokenProvider = {
                        val authTokenSource = when (authRefreshMode) {
                            // SendAuthorization and SendAuthorizationNoHiddenRefresh both just
                            // give their source here; this lambda treats them the same.
                            NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization -> null
                            is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorization ->
                                authRefreshMode.source
                            is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorizationNoHiddenRefresh ->
                                authRefreshMode.source
                        }
                        val authToken = when (authTokenSource) {
                            // The token is fetched each time the lambda runs, not captured when
                            // the provider is built. If entitlementsProvider or oAuth2LoginManager
                            // is null, the result is a null token.
                            null -> null
                            NewsFeedClientConfiguration.AuthTokenSource.RICHIE_TOKEN -> entitlementsProvider?.jwt
                            NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ID ->
                                oAuth2LoginManager?.idToken()
                            NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ACCESS ->
                                oAuth2LoginManager?.accessToken()
                        }

                        authToken
                    }
                )
            }
        )
    }

    fun getNewsFeedProvider(
        feedUrl: String,
        mergeCaller: Single<MergeCaller>?,
        updateOnFeedStorePrefixChangeIf: Set<String>
    ): NewsFeedProviderImpl {
        // A cache hit returns the existing provider. The new mergeCaller and trigger set are
        // ignored in that case.
        if (newsFeedProviders.containsKey(feedUrl)) {
            return newsFeedProviders[feedUrl]!!
        }

        val newsFeedProvider = newsFeedProviderFactory(feedUrl, null, mergeCaller)
        // The provider is stored before the subscription, so later calls for this URL never add a
        // second collector.
        newsFeedProviders[feedUrl] = newsFeedProvider
        if (updateOnFeedStorePrefixChangeIf.isNotEmpty()) {
            // The match is exact set membership, not a prefix test: with the set {"a"}, an emitted
            // "a" calls update(true) but "ab" does not. The collector runs for as long as scope
            // stays active.
            sharedStateStorage.statesChanged
                .filter { it in updateOnFeedStorePrefixChangeIf }
                .onEach { newsFeedProvider.update(true) }
                .launchIn(scope)
        }
        return newsFeedProvider
    }

    /** Creates or returns an existing news feed provider based on a tab ID. */
    fun getNewsFeedProviderFromTabId(tabId: String): NewsFeedProviderImpl? {
        // Returns null when no URL is known for the tab. Tab-based providers pass an empty set, so
        // they never refresh on shared-state changes.
        val feedUrl = feedUrlProvider(tabId) ?: return null
        return getNewsFeedProvider(
            feedUrl,
            mergeConfigProvider(tabId),
            updateOnFeedStorePrefixChangeIf = emptySet()
        )
    }

    /**
     * Creates a new provider for the given feed URL.
     *
     * This method will always return a new provider; it is not cached.
     */
    fun getTemporalFeedProvider(feedUrl: String, skipFilesystemEscape: String?): NewsFeedProviderImpl {
        // The result is never stored in the map and has no merge caller. For the same feedUrl it
        // uses the same cache folder as a cached provider.
        return newsFeedProviderFactory(feedUrl, skipFilesystemEscape, null)
    }

    /** Removes feed folders that belong neither to the given URLs nor to the local tab groups. */
    fun purgeOldFeedFolders(urls: Array<String>) {
        // Runs asynchronously on the CPU executor, so this method returns before anything is
        // deleted.
        backgroundExecutor.execute {
            // Generate file references from every possible URL
            val urlFiles = ArrayList<File>(urls.size)
            for (url in urls) {
                urlFiles.add(File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)!!))
            }

            // List everything that is on disk
            val assets = File(assetsBaseDir).listFiles()
            // listFiles gives null when the base directory is missing or cannot be listed; nothing
            // is deleted then.
            if (assets != null) {
                for (candidate in assets) {
                    // File equality compares paths. Entries from listFiles have the form
                    // File(assetsBaseDir, name), so they match the files built above. A local tab
                    // group id keeps every entry whose name starts with it: id "local" keeps both
                    // "local_1" and "localx".
                    val alreadyUsed = urlFiles.contains(candidate) ||
                        localTabGroupIds?.any {
                            // Folders of local tab groups are kept
                            candidate.name.startsWith(it)
                        } == true // Due to nullness

                    if (!alreadyUsed) {
                        // Every entry that matches neither a URL folder nor a local tab group is
                        // passed to Helpers.deleteDirectory.
                        Helpers.deleteDirectory(candidate)
                    }
                }
            }
        }
    }
}
