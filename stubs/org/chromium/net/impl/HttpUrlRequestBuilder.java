// Stand-in for Cronet's Java implementation, over java.net.HttpURLConnection: the builder of one
// UrlRequest.
package org.chromium.net.impl;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;

final class HttpUrlRequestBuilder extends ExperimentalUrlRequest.Builder {

    final HttpEngine engine;
    final String url;
    final UrlRequest.Callback callback;
    final Executor executor;
    String method;
    final List<Map.Entry<String, String>> headers = new ArrayList<>();
    boolean cacheDisabled;
    UploadDataProvider uploadDataProvider;
    Executor uploadExecutor;

    HttpUrlRequestBuilder(HttpEngine engine, String url, UrlRequest.Callback callback, Executor executor) {
        if (url == null) throw new NullPointerException("URL is required.");
        if (callback == null) throw new NullPointerException("Callback is required.");
        if (executor == null) throw new NullPointerException("Executor is required.");
        this.engine = engine;
        this.url = url;
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
        if (method == null) throw new NullPointerException("Method is required.");
        this.method = method;
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder addHeader(String header, String value) {
        if (header == null) throw new NullPointerException("Invalid header name.");
        if (value == null) throw new NullPointerException("Invalid header value.");
        headers.add(new AbstractMap.SimpleImmutableEntry<>(header, value));
        return this;
    }

    /** Keeps HttpURLConnection from any process-wide java.net.ResponseCache. */
    @Override
    public ExperimentalUrlRequest.Builder disableCache() {
        cacheDisabled = true;
        return this;
    }

    /** Ignored: HttpURLConnection has no request priorities. */
    @Override
    public ExperimentalUrlRequest.Builder setPriority(int priority) {
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider uploadDataProvider, Executor executor) {
        if (uploadDataProvider == null) throw new NullPointerException("Invalid UploadDataProvider.");
        if (executor == null) throw new NullPointerException("Invalid UploadDataProvider Executor.");
        if (method == null) {
            method = "POST";
        }
        this.uploadDataProvider = uploadDataProvider;
        this.uploadExecutor = executor;
        return this;
    }

    /**
     * Ignored: callbacks are always handed to the executor from the engine's own threads, so an
     * executor that runs them inline is allowed in any case.
     */
    @Override
    public ExperimentalUrlRequest.Builder allowDirectExecutor() {
        return this;
    }

    @Override
    public ExperimentalUrlRequest build() {
        return new HttpUrlRequest(this);
    }
}
