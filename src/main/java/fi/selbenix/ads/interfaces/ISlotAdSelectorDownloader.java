package fi.selbenix.ads.interfaces;

/**
 * Downloads the slot ad selector script and hands it to its listener.
 */
public interface ISlotAdSelectorDownloader {
    void download();

    /**
     * The ETag of the script already held, so that an unchanged script is not downloaded again.
     */
    void setEtag(String etag);

    void setListener(SlotAdSelectorDownloaderListener listener);
}
