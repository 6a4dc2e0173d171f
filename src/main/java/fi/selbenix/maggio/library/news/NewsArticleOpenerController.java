/*
 * Builds NewsArticleOpener instances for an activity from the current user profile. The push
 * article provider is created once, in the constructor, and shared by every opener. Each
 * newArticleOpener call reads the app config afresh and adds a remote article presenter only when
 * the news config carries remote articles settings.
 */
package fi.selbenix.maggio.library.news;

import android.app.Activity;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;

import kotlinx.coroutines.CoroutineScope;

public final class NewsArticleOpenerController implements NewsArticleOpenerFactory {
    public static final int $stable = 8;
    private final Activity activity;
    private final PushNewsArticleProvider pushNewsArticleProvider;
    private final CoroutineScope scope;
    private final UserProfile userProfile;

    /**
     * The provider gets the filtered tab configurations as they are at construction; a null result
     * is replaced by an empty array, so the provider never receives null.
     */
    public NewsArticleOpenerController(Activity activity, UserProfile userProfile, CoroutineScope scope) {
        this.activity = activity;
        this.userProfile = userProfile;
        this.scope = scope;
        TabConfiguration[] tabConfigurationsFilteredWithTabGroups = userProfile.getTabConfigurationsFilteredWithTabGroups();
        this.pushNewsArticleProvider = new PushNewsArticleProvider(tabConfigurationsFilteredWithTabGroups == null ? new TabConfiguration[0] : tabConfigurationsFilteredWithTabGroups);
    }

    @Override // fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
    public NewsArticleOpener newArticleOpener() {
        NewsConfig newsConfig;
        if (this.userProfile.getAppConfig() == null) {
            return null;
        }
        AppConfig appConfig = this.userProfile.getAppConfig();
        NewsRemoteArticlePresenter newsRemoteArticlePresenter = null;
        RemoteArticlesConfig remoteArticlesConfig = (appConfig == null || (newsConfig = appConfig.newsConfig) == null) ? null : newsConfig.getRemoteArticlesConfig();
        if (remoteArticlesConfig != null) {
            newsRemoteArticlePresenter = new NewsRemoteArticlePresenter(remoteArticlesConfig, this.scope);
        }
        return new NewsArticleOpener(this.pushNewsArticleProvider, this.userProfile, this.activity, newsRemoteArticlePresenter);
    }
}
