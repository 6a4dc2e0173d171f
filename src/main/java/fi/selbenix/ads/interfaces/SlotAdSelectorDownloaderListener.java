/*
 * Receives a downloaded slot ad selector script and its ETag, which may be null.
 */
package fi.selbenix.ads.interfaces;

import androidx.annotation.Nullable;

public interface SlotAdSelectorDownloaderListener {
    void onAdSelectorDownloaded(String adSelector, @Nullable String etag);
}
