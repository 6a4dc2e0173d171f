/*
 * Fetches the remote app configuration with an etag-aware in-memory download, saves the body
 * through ConfigStore and keeps the etag in SharedPreferences. When there is no internet
 * connection, download logs a message and reports FAILED at once without starting the request.
 * Otherwise an anonymous EtagDownload.Delegate reads and writes the etag and handles completion. A
 * SUCCESS is kept only if the body is non-null and the store accepts it. Any FAILED result removes
 * the saved etag.
 */
package fi.selbenix.common.appconfig;

import android.content.SharedPreferences;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.networking.EtagDownload;
import fi.selbenix.common.networking.NetworkStateProvider;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AppconfigDownload<T extends SdkConfig> {
    private final ConfigStore<T> configStore;
    /**
     * Holds only the etag entry, and the delegate below reads, writes and removes it under a
     * single key.
     */
    private final SharedPreferences preferences;
    private final NetworkStateProvider networkStateProvider;
    /**
     * Built once per instance for the one URL given to the constructor, and reused on every call
     * to download.
     */
    private final EtagDownload download;

    public static String internetUnavailableMessage() {
        return "Internet connection not available.";
    }

    public AppconfigDownload(
        URL url,
        UrlDownloadFactory downloadFactory,
        IUrlDownloadQueue downloadQueue,
        ConfigStore<T> configStore,
        SharedPreferences preferences,
        NetworkStateProvider networkStateProvider
    ) {
        this.configStore = configStore;
        this.preferences = preferences;
        this.networkStateProvider = networkStateProvider;
        // A null result from the factory fails here with NullPointerException, at construction
        // rather than on the first download.
        this.download = new EtagDownload(Objects.requireNonNull(downloadFactory.downloadToMemory(url)), downloadQueue);
    }

    public final void download(Function1<? super EtagDownload.Result, Unit> completion) {
        // The offline path calls completion synchronously on the caller's thread and leaves the
        // stored config and etag untouched.
        if (!this.networkStateProvider.isInternetConnectionAvailable()) {
            // AesGcmKeyParser supplies the log text here because its message() returns the
            // internet-unavailable string.
            Log.debug(new AesGcmKeyParser());
            completion.invoke(EtagDownload.Result.FAILED);
        } else {
            this.download.download(new EtagDownload.Delegate() {
                @Override
                public String getEtag() {
                    SharedPreferences sharedPreferences;
                    ConfigStore configStore;
                    sharedPreferences = AppconfigDownload.this.preferences;
                    String str = null;
                    configStore = AppconfigDownload.this.configStore;
                    // The stored etag is only valid while a config is present
                    if (configStore.getConfig() != null) {
                        // The default of null covers the case where a config exists but no etag
                        // was ever saved.
                        str = sharedPreferences.getString("richieappconfigetag", null);
                    }
                    return str;
                }

                @Override
                public void onDownloadCompleted(URLDownload download, EtagDownload.Result result) {
                    SharedPreferences sharedPreferences;
                    if (result == EtagDownload.Result.SUCCESS) {
                        String responseAsUTF8String = download.getResponseAsUTF8String();
                        // A SUCCESS whose body is null or is rejected by setConfig becomes FAILED,
                        // so a caller never receives SUCCESS without the store having accepted the
                        // body.
                        if (responseAsUTF8String == null || !AppconfigDownload.this.configStore.setConfig(responseAsUTF8String)) {
                            result = EtagDownload.Result.FAILED;
                        }
                    }
                    // Results other than SUCCESS and FAILED reach the caller unchanged and keep
                    // the saved etag.
                    if (result == EtagDownload.Result.FAILED) {
                        sharedPreferences = AppconfigDownload.this.preferences;
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove("richieappconfigetag");
                        // apply() writes to disk asynchronously, so completion may run before the
                        // removal has been persisted.
                        editor.apply();
                    }
                    completion.invoke(result);
                }

                @Override
                public void setEtag(String etag) {
                    SharedPreferences sharedPreferences;
                    sharedPreferences = AppconfigDownload.this.preferences;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Saves the etag without any check; if the same download later ends as FAILED,
                    // onDownloadCompleted removes it again.
                    editor.putString("richieappconfigetag", etag);
                    editor.apply();
                }
            });
        }
    }
}
