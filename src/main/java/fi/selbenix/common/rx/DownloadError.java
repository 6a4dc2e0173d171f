/*
 * Carries the URL of a failed download together with the exception that caused it, which becomes
 * this exception's cause.
 */
package fi.selbenix.common.rx;

import java.net.URL;

public final class DownloadError extends Exception {

    private final URL url;

    public DownloadError(final URL url, final Throwable exception) {
        super(exception);
        this.url = url;
    }

    public final URL getUrl() {
        return url;
    }
}
