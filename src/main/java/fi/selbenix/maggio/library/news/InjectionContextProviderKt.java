/*
 * Builds a JavaScript statement that assigns a JSON client context to
 * richie.injectedClientContext. The three entry overloads gather an analytics map from the
 * aggregator held by Provider's async provider: for an article fetched by id, for an article
 * already given, or without an article. Each falls back to an empty map whenever the provider, the
 * aggregator or its result is null. All of them then funnel into the map overload. That overload
 * adds the local news ids, an optional id token and any injection context registered under the
 * context key.
 */
package fi.selbenix.maggio.library.news;

import fi.selbenix.common.Optional;
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper;
import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.rxjava.Single;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class InjectionContextProviderKt {

    /**
     * A null articleId skips the network and uses the article-free analytics map, but unlike the
     * contextKey-only overload it keeps the idToken.
     */
    public static final Single<String> generateMraidInjectionContext(final String articleId, final String contextKey, final String idToken) {
        if (articleId == null) {
            Map<String, Object> analyticsContextJson;
            AsyncProvider async = Provider.INSTANCE.getAsync();
            if (async != null) {
                NewsArticleAnalyticsDataAggregator newsArticleAnalyticsDataAggregator = async.getNewsArticleAnalyticsDataAggregator();
                if (newsArticleAnalyticsDataAggregator != null) {
                    analyticsContextJson = newsArticleAnalyticsDataAggregator.analyticsContextJson();
                    if (analyticsContextJson == null) {
                        analyticsContextJson = MapsKt.emptyMap();
                    }
                    return Single.just(generateMraidInjectionContext(analyticsContextJson, contextKey, idToken));
                }
            }
            analyticsContextJson = MapsKt.emptyMap();
            return Single.just(generateMraidInjectionContext(analyticsContextJson, contextKey, idToken));
        }
        // Emits an Optional holding the NewsNetworking, which is empty when the async provider has
        // none.
        Single networkSingle = Provider.INSTANCE.asyncOptionalSingle((AsyncProvider provider) -> provider.getNewsNetworking());
        return networkSingle.flatMap(optional -> {
            NewsNetworking value = (NewsNetworking) ((Optional) optional).getValue();
            if (value == null) {
                // Without networking, the call recurses with a null id, so the result falls back
                // to the article-free context instead of failing.
                return generateMraidInjectionContext((String) null, contextKey, idToken);
            }
            // The fetched article feeds the article-specific analytics map, so its fields reach
            // the injected context.
            return value.articleFeedArticle(articleId).map(data -> {
            NewsArticleFeedArticle article = ((NewsNetworkingArticleData) data).getArticle();
            AsyncProvider async = Provider.INSTANCE.getAsync();
            NewsArticleAnalyticsDataAggregator newsArticleAnalyticsDataAggregator = async != null ? async.getNewsArticleAnalyticsDataAggregator() : null;
            Map<String, Object> analyticsContextJson = newsArticleAnalyticsDataAggregator != null ? newsArticleAnalyticsDataAggregator.analyticsContextJson(article) : null;
            if (analyticsContextJson == null) {
                analyticsContextJson = MapsKt.emptyMap();
            }
            return generateMraidInjectionContext(analyticsContextJson, contextKey, idToken);
            });
        });
    }

    /**
     * A synchronous variant for an article already loaded; it never includes an id token.
     */
    public static final String generateMraidInjectionContext(NewsArticleFeedArticle article, String contextKey) {
        Map<String, Object> analyticsContextJson;
        AsyncProvider async = Provider.INSTANCE.getAsync();
        if (async != null) {
            NewsArticleAnalyticsDataAggregator newsArticleAnalyticsDataAggregator = async.getNewsArticleAnalyticsDataAggregator();
            if (newsArticleAnalyticsDataAggregator != null) {
                analyticsContextJson = newsArticleAnalyticsDataAggregator.analyticsContextJson(article);
                if (analyticsContextJson == null) {
                    analyticsContextJson = MapsKt.emptyMap();
                }
                return generateMraidInjectionContext(analyticsContextJson, contextKey, null);
            }
        }
        analyticsContextJson = MapsKt.emptyMap();
        return generateMraidInjectionContext(analyticsContextJson, contextKey, null);
    }

    /**
     * The string is built at call time, not on subscription, and Single.just only wraps the
     * finished value.
     */
    public static final Single<String> generateMraidInjectionContext(final String contextKey) {
        Map<String, Object> analyticsContextJson;
        AsyncProvider async = Provider.INSTANCE.getAsync();
        if (async != null) {
            NewsArticleAnalyticsDataAggregator newsArticleAnalyticsDataAggregator = async.getNewsArticleAnalyticsDataAggregator();
            if (newsArticleAnalyticsDataAggregator != null) {
                analyticsContextJson = newsArticleAnalyticsDataAggregator.analyticsContextJson();
                if (analyticsContextJson == null) {
                    analyticsContextJson = MapsKt.emptyMap();
                }
                return Single.just(generateMraidInjectionContext(analyticsContextJson, contextKey, null));
            }
        }
        analyticsContextJson = MapsKt.emptyMap();
        return Single.just(generateMraidInjectionContext(analyticsContextJson, contextKey, null));
    }

    public static final String generateMraidInjectionContext(Map<String, ? extends Object> analyticsContext, String contextKey, String idToken) {
        // The analytics map is copied first, so the additions below do not alter the aggregator's
        // map.
        Map mutableMap = MapsKt.toMutableMap(analyticsContext);
        // The existing "article" entry is nested under a new "article" map
        mutableMap.put("article", MapsKt.mutableMapOf(new Pair("article", mutableMap.get("article"))));
        // The current local news feed ids are always added, whatever the analytics map held.
        mutableMap.put("richie_local_news_ids", Provider.INSTANCE.getStatic().getLocalNewsFeedIdListManager().getIds());
        if (idToken != null) {
            // The token key is only present when a token was given.
            mutableMap.put("oauth2_id_token", idToken);
        }
        if (contextKey != null) {
            // The context registered under this key is merged last with putAll. Its entries
            // therefore override earlier ones, so a registered "oauth2_id_token" replaces the
            // passed token.
            PurchaseFlowViewPresenter.InjectionContext injectionContext = (PurchaseFlowViewPresenter.InjectionContext) InjectionContextProvider.INSTANCE.getContexts().get(contextKey);
            Map<String, Object> context = injectionContext != null ? injectionContext.getContext() : null;
            if (context != null) {
                mutableMap.putAll(context);
            }
        }
        // The result is a script assignment, richie.injectedClientContext = followed by the
        // wrapper's string form of the map.
        return "richie.injectedClientContext = " + new AnalyticsJsonWrapper(mutableMap);
    }
}
