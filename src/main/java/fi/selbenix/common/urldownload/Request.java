/*
 * Joins a download, its Cronet request and its timeout handler so they can be started as one.
 */
package fi.selbenix.common.urldownload;

import org.chromium.net.UrlRequest;

public final class Request {

    private final URLDownload download;

    private final UrlRequest request;

    private final CronetRequestTimeoutHandler timeoutHandler;

    public Request(URLDownload download, UrlRequest request, CronetRequestTimeoutHandler timeoutHandler) {
        this.download = download;
        this.timeoutHandler = timeoutHandler;

        this.request = request;
    }

    public final void start() {
        // A download cancelled before start never starts the request or arms any timers.
        if (!this.download.isCanceled()) {
            this.request.start();
            // The timers are armed after start, so the connect timeout counts from the moment the
            // request is launched.
            this.timeoutHandler.enableTimeouts(this.request);
        }
    }
}
