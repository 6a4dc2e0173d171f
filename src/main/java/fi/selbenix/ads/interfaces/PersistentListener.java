package fi.selbenix.ads.interfaces;

import java.io.File;

/**
 * Receives the ad loading events of every load an ad manager runs, on the main thread, until it is
 * removed. Each event names the ad identifier and its container directory. Every method does
 * nothing by default, so a listener overrides only the events it needs.
 */
public abstract class PersistentListener {
    public void onLoadStarted(String adIdentifier, File containerDir) {
    }

    public void onDownloadStarted(String adIdentifier, File containerDir) {
    }

    public void onDownloadProgress(String adIdentifier, File containerDir, long bytesReceived, long bytesExpected) {
    }

    public void onLocalCopyStarted(String adIdentifier, File containerDir) {
    }

    public void onLoaded(String adIdentifier, File containerDir) {
    }

    public void onLoadFailed(String adIdentifier, File containerDir) {
    }
}
