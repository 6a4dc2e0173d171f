package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * The news paywall: whether an article can be read, through the user's entitlements (the JWT's
 * "ent" list) or the meter, and the meter's counts for the paywall views.
 *
 * An article without access entitlements and not metered is free. An article needs one of its
 * access entitlements; a metered article can also be opened through the meter while free articles
 * are left in the period.
 */
class NewsPaywall private constructor(
    val meter: NewsPaywallMeter,
    private val articleFeedArticleSingle: (NewsArticle) -> Single<NewsArticleFeedArticle>,
    private val entitlementsProvider: EntitlementsProvider,
) {
    private val stateListeners = mutableListOf<NewsPaywallStateListener>()
    private val articleListeners = mutableListOf<Pair<NewsPaywallArticleAccessStateListener, NewsArticleIdentification>>()

    val numberOfFreeArticlesForPeriod: Int
        get() = meter.numberOfFreeArticlesForPeriod

    val numberOfUsedFreeArticles: Int
        get() = meter.numberOfUsedFreeArticles

    val numberOfRemainingFreeArticles: Int
        get() = meter.numberOfRemainingFreeArticles

    /**
     * The configured title of the meter's "get access" button; null when not configured.
     */
    val getAccessText: String?
        get() = meter.meterConfig.displayConfig?.getAccessText

    /**
     * The meter strip's text for the remaining free articles; null when not configured.
     */
    val remainingFreeArticlesStateText: String?
        get() = meter.meterConfig.displayConfig?.freeArticlesText?.formattedForCount(numberOfRemainingFreeArticles)

    fun addStateListener(listener: NewsPaywallStateListener) {
        if (!stateListeners.contains(listener)) stateListeners.add(listener)
    }

    fun removeStateListener(listener: NewsPaywallStateListener) {
        stateListeners.remove(listener)
        articleListeners.removeAll { it.first == listener }
    }

    /**
     * [listener] is told once about the next access change of the article, then forgotten.
     */
    fun addArticleListener(listener: NewsPaywallArticleAccessStateListener, articleIdentification: NewsArticleIdentification) {
        articleListeners.add(listener to articleIdentification)
    }

    fun accessStateForArticle(article: NewsArticleFeedArticle): Single<NewsArticleAccessState> =
        Single.fromCallable { accessState(article) }

    /**
     * For a feed's article entry: the full article is fetched first, as only it names the access
     * entitlements.
     */
    fun accessStateForArticle(article: NewsArticle): Single<NewsArticleAccessState> =
        articleFeedArticleSingle(article)
            .map { accessState(it) }
            .onErrorReturnItem(NewsArticleAccessState.Unknown)

    /**
     * The article's access as the paywall pages name it ("news_access" of the page context).
     */
    fun accessHtmlContextStateForArticle(article: NewsArticleFeedArticle): Single<String>? =
        accessStateForArticle(article).map { htmlContextState(it) }

    /**
     * Opens the article through the meter, when it can be; the article's listeners and the state
     * listeners are told when the access changed.
     */
    fun requestMeteredAccessToArticle(article: NewsArticleFeedArticle) {
        if (accessState(article) !is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) return
        if (meter.consume(article.publisherId)) {
            notifyArticleAccessChanged(NewsArticleIdentification(article))
            notifyStateChanged()
        }
    }

    fun paymeterConsumedByArticle(articleIdentification: NewsArticleIdentification): Boolean =
        meter.isConsumedByArticle(articleIdentification.publisherId)

    @Suppress("FunctionName")
    fun debug_resetMeter() {
        meter.reset()
        notifyStateChanged()
    }

    private fun accessState(article: NewsArticleFeedArticle): NewsArticleAccessState {
        val requiredEntitlements = article.accessEntitlements.orEmpty()
        val metered = article.metered == true
        if (requiredEntitlements.isEmpty() && !metered) {
            return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Free)
        }
        if (entitlementsProvider.currentEntitlements.any { it in requiredEntitlements }) {
            return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Entitlements)
        }
        if (metered) {
            return when {
                meter.isConsumedByArticle(article.publisherId) ->
                    NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Meter)
                numberOfFreeArticlesForPeriod == 0 -> NewsArticleAccessState.MeteredPaywallNeedsEntitlements
                numberOfRemainingFreeArticles > 0 -> NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
                else -> NewsArticleAccessState.MeteredPaywallFull
            }
        }
        return if (article.prefersOverlayPaywall) {
            NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay
        } else {
            NewsArticleAccessState.NeedsPremiumAccess
        }
    }

    private fun notifyStateChanged() {
        stateListeners.toList().forEach { it.newsPaywallDidChangeState(this) }
    }

    private fun notifyArticleAccessChanged(articleIdentification: NewsArticleIdentification) {
        val listeners = articleListeners.filter { it.second == articleIdentification }
        articleListeners.removeAll(listeners)
        listeners.forEach { it.first.newsPaywallDidChangeAccessState(this, articleIdentification) }
    }

    companion object {
        private const val METER_PREFERENCES = "news_paywall_meter"

        fun create(
            context: Context,
            config: NewsPaywallMeterConfig,
            articleFeedArticleSingle: (NewsArticle) -> Single<NewsArticleFeedArticle>,
            entitlementsProvider: EntitlementsProvider,
            compositeDisposable: CompositeDisposable,
        ): NewsPaywall {
            val meter = NewsPaywallMeter(config, context.getSharedPreferences(METER_PREFERENCES, Context.MODE_PRIVATE))
            val paywall = NewsPaywall(meter, articleFeedArticleSingle, entitlementsProvider)
            // New entitlements change every article's access.
            entitlementsProvider.jwtObservable
                .subscribeBy(onNext = { paywall.notifyStateChanged() })
                .disposeIn(compositeDisposable)
            return paywall
        }

        /**
         * The page context's "news_access" value of an access state.
         */
        fun htmlContextState(state: NewsArticleAccessState): String = when (state) {
            is NewsArticleAccessState.HasAccess -> "has_access"
            NewsArticleAccessState.NoAccess -> "no_access"
            NewsArticleAccessState.Unknown -> "unknown"
            NewsArticleAccessState.MeteredPaywallNeedsEntitlements -> "metered_needs_entitlements"
            NewsArticleAccessState.MeteredPaywallFull -> "metered_full"
            NewsArticleAccessState.NeedsPremiumAccess -> "needs_premium_access"
            NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> "needs_premium_access"
            NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> "metered_available"
        }
    }
}

/**
 * The news access for paywall pages shown without an article (sign-in, registration, welcome
 * screens): whether the user's entitlements give access, "unknown" without entitlements.
 */
fun legacyAccessInformation(): Single<String> =
    Provider.asyncOptionalSingle { it.entitlementsProvider }
        .map { entitlementsProvider ->
            val provider = entitlementsProvider.value ?: return@map "unknown"
            if (provider.currentEntitlements.isNotEmpty()) "has_access" else "no_access"
        }
