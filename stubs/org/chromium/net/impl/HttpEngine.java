// Stand-in for Cronet's Java implementation, over java.net.HttpURLConnection: the engine. Requests do
// their blocking network work on the engine's own threads and report to the caller's executor.
package org.chromium.net.impl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.HttpsURLConnection;
import org.chromium.net.ApiVersion;
import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UrlRequest;

final class HttpEngine extends ExperimentalCronetEngine {

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    private final String userAgent;
    private final PublicKeyPins pins;
    private final ExecutorService network = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "HttpEngine-" + THREAD_NUMBER.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private final Object lock = new Object();
    private int activeRequests;
    private boolean shutDown;

    HttpEngine(String userAgent, PublicKeyPins pins) {
        this.userAgent = userAgent;
        this.pins = pins;
    }

    String userAgent() {
        return userAgent;
    }

    Executor network() {
        return network;
    }

    /** Opens a connection to url that goes through the engine's pins. */
    HttpURLConnection open(URL url) throws IOException {
        String protocol = url.getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new UnsupportedOperationException("Unexpected protocol: " + protocol);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection && !pins.isEmpty()) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(pins.socketFactory());
        }
        return connection;
    }

    void requestStarted() {
        synchronized (lock) {
            if (shutDown) throw new IllegalStateException("Engine is shut down.");
            activeRequests++;
        }
    }

    void requestFinished() {
        synchronized (lock) {
            activeRequests--;
        }
    }

    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        return new HttpUrlRequestBuilder(this, url, callback, executor);
    }

    /**
     * A plain HttpURLConnection (redirects followed, as the class does by default) with the engine's
     * pins. The engine's user agent is not set here: callers add their own User-Agent property.
     */
    @Override
    public URLConnection openConnection(URL url) throws IOException {
        return open(url);
    }

    /** Refuses while requests are running; afterwards no request can start. */
    @Override
    public void shutdown() {
        synchronized (lock) {
            if (shutDown) return;
            if (activeRequests > 0) throw new IllegalStateException("Cannot shutdown with running requests.");
            shutDown = true;
        }
        network.shutdown();
    }

    @Override
    public String getVersionString() {
        return "Cronet/" + ApiVersion.getCronetVersion() + " (HttpURLConnection stand-in)";
    }

    // Not used by the app, and not offered over HttpURLConnection.

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
        throw new UnsupportedOperationException("Bidirectional streams are not offered over HttpURLConnection");
    }

    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        throw new UnsupportedOperationException("Not offered by the HttpURLConnection stand-in");
    }

    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
        throw new UnsupportedOperationException("There is no net log over HttpURLConnection");
    }

    /** Nothing to stop: no net log was started. */
    @Override
    public void stopNetLog() {
    }

    @Override
    public byte[] getGlobalMetricsDeltas() {
        return new byte[0];
    }
}
