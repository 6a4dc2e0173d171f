/*
 * Downloads the ad-selector script through a shared download queue and hands each fresh copy to a
 * listener. The constructor configures one reusable URLDownload and registers itself as that
 * download's listener. download() queues it, adding If-None-Match with the last stored ETag.
 * onCompletion() delivers the body and ETag only for a 200 or 206 response. setListener must be
 * called before a download completes.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader {
    private final URLDownload mAdSelectorDownload;
    private final IUrlDownloadQueue mDownloadQueue;
    private String mEtag;
    /**
     * Keeps download() from queuing the same URLDownload again while a request is still
     * outstanding.
     */
    private boolean mIsDownloading = false;
    private SlotAdSelectorDownloaderListener mListener;

    public SlotAdSelectorDownloader(IUrlDownloadQueue downloadQueue, URLDownload adSelectorDownload) {
        this.mDownloadQueue = downloadQueue;
        this.mAdSelectorDownload = adSelectorDownload;
        // Disables resuming, so each request fetches the whole script instead of appending to an
        // earlier partial body.
        adSelectorDownload.setCanTryResume(false);
        adSelectorDownload.setListener(this);
        adSelectorDownload.setRequestHeader("Richie-SDK-Version", "202602025");
    }

    @Override
    public void onCompletion(URLDownload download, boolean success, Exception exception) {
        if (this.mListener == null) {
            // Throws before mIsDownloading is reset, so completion without a listener also leaves
            // the downloader marked busy.
            throw new IllegalStateException("Listener has not been set");
        }
        this.mIsDownloading = false;
        boolean codeOk = download.getHttpStatusCode() == 200;
        boolean codePartial = download.getHttpStatusCode() == 206;
        // A 304 answer to If-None-Match fails this test, so an unchanged script reaches no
        // listener but still clears the busy flag.
        if (success && (codeOk || codePartial)) {
            String adSelector = download.getResponseAsUTF8String();
            if (adSelector != null) {
                String etag = download.getEtag();
                this.mListener.onAdSelectorDownloaded(adSelector, etag);
                // The ETag is stored only after the listener has received the script, and is then
                // sent with the next request.
                setEtag(etag);
            }
        }
    }

    @Override
    public void download() {
        if (!this.mIsDownloading) {
            String str = this.mEtag;
            if (str != null) {
                // The header persists on the reused download object; it is only ever overwritten
                // here, never removed.
                this.mAdSelectorDownload.setRequestHeader("If-None-Match", str);
            }
            this.mDownloadQueue.queueDownload(this.mAdSelectorDownload);
            this.mIsDownloading = true;
        }
    }

    @Override
    public void setEtag(String etag) {
        this.mEtag = etag;
    }

    @Override
    public void setListener(SlotAdSelectorDownloaderListener listener) {
        this.mListener = listener;
    }
}
