/*
 * Supplies a default UrlDownloadFactory whose two methods build a plain URLDownload, either
 * file-backed or in-memory, with default settings and listener callbacks delivered through
 * UiThreadExecutor.INSTANCE.
 */
package fi.selbenix.common.urldownload;

import fi.selbenix.common.interfaces.UrlDownloadFactory;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.net.URL;

public final class URLDownloadQueueKt {
    static final UrlDownloadFactory defaultUrlDownloadFactory() {
        return new UrlDownloadFactory() {
            @Override
            @NotNull
            public URLDownload downloadToFile(@NotNull URL url, @NotNull File destinationFile) {
                return new URLDownload(url, destinationFile);
            }

            @Override
            @NotNull
            public URLDownload downloadToMemory(@NotNull URL url) {
                return new URLDownload(url);
            }
        };
    }
}
