package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Keeps the MRAID script of the current version on disk. The script is downloaded from the ad
 * server as "mraid/<version>/mraid.js" under the base URL and saved through {@link MraidFiles},
 * whose file name carries the version; scripts of other versions are deleted.
 */
final class MraidManager {

    private final String mBaseUrl;
    private final String mMraidVersion;
    private final Executor mExecutor;
    private final AppdataNetworking mAppdataNetworking;
    private final MraidFiles mMraidFiles;
    private boolean mIsDownloading;

    MraidManager(String baseUrl, String mraidVersion, File baseDir, Executor executor, AppdataNetworking appdataNetworking, MraidFiles mraidFiles) {
        mBaseUrl = baseUrl;
        mMraidVersion = mraidVersion;
        mExecutor = executor;
        mAppdataNetworking = appdataNetworking;
        mMraidFiles = mraidFiles;
    }

    /**
     * Downloads the script unless it is already on disk or being downloaded. The disk work runs on
     * the executor.
     */
    void refresh() {
        mExecutor.execute(() -> {
            mMraidFiles.removeOldMraidFiles();
            // A version's script never changes, so one on disk is current.
            if (mMraidFiles.getMraidFile().exists()) {
                Log.debug("MRAID " + mMraidVersion + " is on disk.");
                return;
            }
            download();
        });
    }

    private synchronized void download() {
        if (mIsDownloading) {
            return;
        }
        URL url = URLDownload.getUrlFromString(mBaseUrl + "mraid/" + mMraidVersion + "/mraid.js");
        if (url == null) {
            Log.error("Invalid URL.");
            return;
        }
        mIsDownloading = true;
        URLDownload download = mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(url);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload urlDownload, boolean success, @Nullable Exception exception) {
                String mraid = urlDownload.getResponseAsUTF8String();
                boolean saved = success && urlDownload.getHttpStatusCode() == 200 && mraid != null;
                if (!saved) {
                    Log.warn("MRAID download failed, status " + urlDownload.getHttpStatusCode());
                }
                mExecutor.execute(() -> {
                    if (saved) {
                        mMraidFiles.saveMraid(mraid);
                    }
                    synchronized (MraidManager.this) {
                        mIsDownloading = false;
                    }
                });
            }
        });
        mAppdataNetworking.queueDownload(download);
    }
}
