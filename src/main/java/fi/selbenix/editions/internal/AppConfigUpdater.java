/*
 * Downloads the app configuration from a URL and tells a caller-supplied handler whether the
 * download worked. The constructor works out the URL once and hands it, with the download and
 * storage collaborators, to a single AppconfigDownload. Each updateAppConfig call starts a
 * download on that object, and handleResult turns the download's result into a boolean for the
 * handler.
 */
package fi.selbenix.editions.internal;

import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.appconfig.AppconfigDownload;
import fi.selbenix.common.appconfig.ConfigStore;
import fi.selbenix.common.appconfig.SdkConfig;
import fi.selbenix.common.appconfig.UrlProvider;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.networking.EtagDownload;
import fi.selbenix.common.networking.NetworkStateProvider;

import java.net.URL;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

public final class AppConfigUpdater<T extends SdkConfig> {
    private final AppconfigDownload<T> appconfigDownload;

    public AppConfigUpdater(
            @NotNull Context context,
            @NotNull String userAgent,
            @NotNull UrlDownloadFactory urlDownloadFactory,
            @NotNull IUrlDownloadQueue urlDownloadQueue,
            @NotNull ConfigStore<T> configStore,
            @NotNull SharedPreferences preferences,
            @NotNull NetworkStateProvider networkStateProvider
            ) {
        // The URL is worked out here, once per instance, so every later updateAppConfig call
        // downloads from this same URL.
        URL url = UrlProvider.INSTANCE.appConfigUrl(context, userAgent);
        this.appconfigDownload = new AppconfigDownload<>(
                url,
                urlDownloadFactory,
                urlDownloadQueue,
                configStore,
                preferences,
                networkStateProvider);
    }

    public void updateAppConfig(@NotNull Function1<? super Boolean, Unit> completionHandler) {
        // The handler is called from the download's callback, not before this method returns.
        appconfigDownload.download(result -> handleResult(completionHandler, result));
    }

    private static Unit handleResult(
            Function1<? super Boolean, Unit> completionHandler,
            EtagDownload.Result result
    ) {
        // Only FAILED reports false; any other result value reports true, so the handler cannot
        // tell a fresh download apart from other non-failed outcomes.
        completionHandler.invoke(result != EtagDownload.Result.FAILED);
        // Returning Unit.INSTANCE satisfies the Kotlin function type that the download callback
        // expects.
        return Unit.INSTANCE;
    }
}
