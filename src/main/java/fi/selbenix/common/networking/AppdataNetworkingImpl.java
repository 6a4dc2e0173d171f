/*
 * Creates URLDownload objects stamped with the app's standard request headers, and forwards
 * queuing, prioritizing, cancellation and concurrency limits to a single named URLDownloadQueue.
 * Creating a download does not queue it: callers take the object from downloadToFile or
 * downloadToMemory and then pass it to one of the queue methods. The user agent comes from the
 * application context kept since construction.
 */
package fi.selbenix.common.networking;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import fi.selbenix.common.UserAgent;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import java.io.File;
import java.net.URL;

public class AppdataNetworkingImpl implements AppdataNetworking {

    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_SDK_VERSION = "Richie-SDK-Version";
    private static final String HEADER_SDK_PLATFORM = "Richie-SDK-Platform";
    private static final String HEADER_SDK_PLATFORM_VERSION = "Richie-SDK-Platform-Version";
    private static final String HEADER_SDK_DEBUG = "Richie-SDK-Debug";

    /**
     * Used to queue downloads
     */
    private final IUrlDownloadQueue mDownloadQueue;

    private Application mApplication;

    @Override
    public void queueDownload(URLDownload download, boolean prioritize) {
        mDownloadQueue.queueDownload(download, prioritize);
    }

    /**
     * The application context is kept rather than the passed context, so this object does not hold
     * on to an Activity; the cast requires that getApplicationContext return an Application.
     */
    public AppdataNetworkingImpl(@NonNull Context context) {
        mDownloadQueue = new URLDownloadQueue("fi.selbenix.appdata.queue", context);
        mApplication = (Application) context.getApplicationContext();
    }

    /**
     * Both factory methods run this, so each created download carries user agent, SDK version,
     * platform name and platform release headers, and the user agent is requested from UserAgent
     * for every download.
     */
    private void configureURLDownload(URLDownload download) {
        download.setRequestHeader(HEADER_USER_AGENT, getUserAgent());
        download.setRequestHeader(HEADER_SDK_VERSION, getSdkVersion());
        download.setRequestHeader(HEADER_SDK_PLATFORM, getSdkPlatform());
        download.setRequestHeader(HEADER_SDK_PLATFORM_VERSION, getSdkPlatformVersion());
    }

    private static String getSdkPlatform() {
        return "android";
    }

    private static String getSdkPlatformVersion() {
        // The Android release string of the running device, such as "14".
        return Build.VERSION.RELEASE;
    }

    private static String getSdkVersion() {
        return Integer.toString(202602025);
    }

    private String getUserAgent() {
        return UserAgent.INSTANCE.getUserAgent(mApplication);
    }

    @Override
    public void cancelAllDownloads() {
        mDownloadQueue.cancelAllDownloads();
    }

    @Override
    public URLDownload downloadToFile(URL url, File diskCacheObjectFile) {
        URLDownload download = new URLDownload(url, diskCacheObjectFile);
        configureURLDownload(download);
        return download;
    }

    @Override
    public URLDownload downloadToMemory(URL url) {
        URLDownload download = new URLDownload(url);
        configureURLDownload(download);
        return download;
    }

    /**
     * Returns this object, so downloads made through the factory get the same headers.
     */
    @Override
    public UrlDownloadFactory getUrlDownloadFactory() {
        return this;
    }

    @Override
    public void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download) {
        mDownloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(download);
    }

    @Override
    public void queueDownload(URLDownload download) {
        mDownloadQueue.queueDownload(download);
    }

    @Override
    public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        mDownloadQueue.setMaxConcurrentDownloads(maxConcurrentDownloads);
    }
}
