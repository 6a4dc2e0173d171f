/*
 * Bundles the app-wide services into one object that is built once and then only read through
 * getters. Every service but one is created elsewhere and handed to the constructor; the
 * SectionFrontVisibilityTracker is the only one made here, so each provider owns its own tracker.
 * All fields are final and the getters only return the stored reference, so every caller shares
 * the same instances, including the StandaloneState whose state changes its subscribers observe.
 */
package fi.selbenix.maggio.library;

import android.content.SharedPreferences;

import fi.selbenix.common.analytics.AppInstallIdentifier;
import fi.selbenix.common.coroutines.UrlAsyncFactory;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider;
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager;
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor;
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory;
import fi.selbenix.maggio.library.news.SectionFrontVisibilityTracker;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator;
import fi.selbenix.maggio.library.ui.ScreenTracker;
import fi.selbenix.maggio.library.ui.SectionFrontChangeNotifier;
import fi.selbenix.maggio.library.util.ForegroundToastPoster;

/**
 * Final and without setters, so the set of services cannot change after construction; replacing
 * one means building a new provider.
 */
public final class StaticProvider {
    private final AppInstallIdentifier appInstallIdentifier;
    private final UserProfile userProfile;
    private final AppLaunchLogForwarder appLaunchLogForwarder;
    private final AppdataNetworking appdataNetworking;
    private final AssetPackProvider assetPackProvider;
    private final LocalAssetUrlInterceptor urlInterceptor;
    private final AssetPackHtmlProvider assetPackHtmlProvider;
    private final SharedPreferences globalPreferences;
    private final LocalNewsFeedIdListManager localNewsFeedIdListManager;
    private final IUrlDownloadQueue nativeRequestQueue;
    private final NotificationsManager notificationsManager;
    private final PushNotificationConfigProvider pushNotificationConfigProvider;
    private final RemoteDataUpdateCoordinator remoteDataUpdateCoordinator;
    private final ScreenTracker screenTracker;
    /**
     * Unlike every other field, filled by the constructor itself rather than from an argument.
     */
    private final SectionFrontVisibilityTracker sectionFrontVisibilityTracker;
    private final SectionFrontChangeNotifier sectionFrontChangeNotifier;
    private final StandaloneState standaloneState;
    private final ForegroundToastPoster toastPoster;
    private final UrlAsyncFactory urlAsyncFactory;
    private final NewsArticleHttpUrlFactory newsArticleHttpUrlFactory;

    /**
     * Takes nineteen services in an order that differs from the field order; none is checked for
     * null, so a null argument is stored and later returned as null by its getter.
     */
    public StaticProvider(
            AppInstallIdentifier appInstallIdentifier,
            AppLaunchLogForwarder appLaunchLogForwarder,
            AppdataNetworking appdataNetworking,
            AssetPackHtmlProvider assetPackHtmlProvider,
            AssetPackProvider assetPackProvider,
            SectionFrontChangeNotifier sectionFrontChangeNotifier,
            SharedPreferences globalPreferences,
            LocalNewsFeedIdListManager localNewsFeedIdListManager,
            IUrlDownloadQueue nativeRequestQueue,
            NotificationsManager notificationsManager,
            PushNotificationConfigProvider pushNotificationConfigProvider,
            RemoteDataUpdateCoordinator remoteDataUpdateCoordinator,
            ScreenTracker screenTracker,
            StandaloneState standaloneState,
            ForegroundToastPoster toastPoster,
            UrlAsyncFactory urlAsyncFactory,
            UserProfile userProfile,
            LocalAssetUrlInterceptor urlInterceptor,
            NewsArticleHttpUrlFactory newsArticleHttpUrlFactory
    ) {
        this.appInstallIdentifier = appInstallIdentifier;
        this.appLaunchLogForwarder = appLaunchLogForwarder;
        this.appdataNetworking = appdataNetworking;
        this.assetPackHtmlProvider = assetPackHtmlProvider;
        this.assetPackProvider = assetPackProvider;
        this.sectionFrontChangeNotifier = sectionFrontChangeNotifier;
        this.globalPreferences = globalPreferences;
        this.localNewsFeedIdListManager = localNewsFeedIdListManager;
        this.nativeRequestQueue = nativeRequestQueue;
        this.notificationsManager = notificationsManager;
        this.pushNotificationConfigProvider = pushNotificationConfigProvider;
        this.remoteDataUpdateCoordinator = remoteDataUpdateCoordinator;
        this.screenTracker = screenTracker;
        this.standaloneState = standaloneState;
        this.toastPoster = toastPoster;
        this.urlAsyncFactory = urlAsyncFactory;
        this.userProfile = userProfile;
        this.urlInterceptor = urlInterceptor;
        this.newsArticleHttpUrlFactory = newsArticleHttpUrlFactory;
        // The one service not injected: a new tracker is created per provider, so two providers
        // never share visibility state.
        this.sectionFrontVisibilityTracker = new SectionFrontVisibilityTracker();
    }

    public AppInstallIdentifier getAppInstallIdentifier() {
        return appInstallIdentifier;
    }

    public AppLaunchLogForwarder getAppLaunchLogForwarder() {
        return appLaunchLogForwarder;
    }

    public AppdataNetworking getAppdataNetworking() {
        return appdataNetworking;
    }

    public AssetPackHtmlProvider getAssetPackHtmlProvider() {
        return assetPackHtmlProvider;
    }

    public AssetPackProvider getAssetPackProvider() {
        return assetPackProvider;
    }

    /**
     * Returns the preferences object the caller supplied, so reads and writes through it go to
     * that same SharedPreferences.
     */
    public SharedPreferences getGlobalPreferences() {
        return globalPreferences;
    }

    public LocalNewsFeedIdListManager getLocalNewsFeedIdListManager() {
        return localNewsFeedIdListManager;
    }

    public IUrlDownloadQueue getNativeRequestQueue() {
        return nativeRequestQueue;
    }

    public NewsArticleHttpUrlFactory getNewsArticleHttpUrlFactory() {
        return newsArticleHttpUrlFactory;
    }

    public NotificationsManager getNotificationsManager() {
        return notificationsManager;
    }

    public PushNotificationConfigProvider getPushNotificationConfigProvider() {
        return pushNotificationConfigProvider;
    }

    public RemoteDataUpdateCoordinator getRemoteDataUpdateCoordinator() {
        return remoteDataUpdateCoordinator;
    }

    public ScreenTracker getScreenTracker() {
        return screenTracker;
    }

    public SectionFrontChangeNotifier getSectionFrontChangeNotifier() {
        return sectionFrontChangeNotifier;
    }

    /**
     * Returns the tracker this provider created, the same object on every call.
     */
    public SectionFrontVisibilityTracker getSectionFrontVisibilityTracker() {
        return sectionFrontVisibilityTracker;
    }

    /**
     * Returns the shared StandaloneState, so state pushed through it reaches every subscriber of
     * its getState observable.
     */
    public StandaloneState getStandaloneState() {
        return standaloneState;
    }

    public ForegroundToastPoster getToastPoster() {
        return toastPoster;
    }

    public UrlAsyncFactory getUrlAsyncFactory() {
        return urlAsyncFactory;
    }

    public LocalAssetUrlInterceptor getUrlInterceptor() {
        return urlInterceptor;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }
}
