// Stand-in for Cronet's Java implementation, over java.net.HttpURLConnection: one UrlRequest. Its network
// work (connect, send, receive the head, each read) runs on the engine's threads; every callback goes to
// the caller's executor, and none comes after the request is done (succeeded, failed or canceled).
// Redirects are not followed by HttpURLConnection: each is reported through onRedirectReceived and
// taken only when the caller calls followRedirect().
package org.chromium.net.impl;

import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.NetworkException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;

/**
 * Drives one request through a lock-guarded state machine (NEW, CONNECTING, REDIRECT_RECEIVED,
 * AWAITING_READ, READING, DONE). start(), followRedirect() and read() each move it forward and
 * hand blocking work to the engine's threads, and markDone() ends it exactly once for success,
 * failure or cancel. Unlike Cronet's native stack, it sends everything through HttpURLConnection,
 * so it has no HTTP/2 or QUIC, and the upload body is copied through a heap buffer before it is
 * written.
 */
final class HttpUrlRequest extends ExperimentalUrlRequest {

    private static final String TAG = "HttpUrlRequest";
    /** The methods HttpURLConnection can send. */
    private static final Set<String> METHODS = Set.of("GET", "HEAD", "POST", "PUT", "DELETE", "OPTIONS", "TRACE");
    /** Headers that describe a request body, dropped when a redirect turns the request into a GET. */
    private static final Set<String> BODY_HEADERS = Set.of("content-type", "content-length", "content-encoding", "content-language", "content-location");

    private enum State { NEW, CONNECTING, REDIRECT_RECEIVED, AWAITING_READ, READING, DONE }

    private final HttpEngine engine;
    private final Callback callback;
    private final Executor executor;
    private final List<Map.Entry<String, String>> headers;
    private final boolean cacheDisabled;
    private final UploadDataProvider upload;
    private final Executor uploadExecutor;
    private final UploadSink sink = new UploadSink();

    private final Object lock = new Object();
    private State state = State.NEW;
    private String method;
    private boolean sendBody;
    private boolean bodyReadBefore;
    private final List<String> urlChain = new ArrayList<>();
    private String pendingRedirect;
    private int redirectStatus;
    private HttpURLConnection connection;
    private InputStream body;
    private byte[] chunk;
    private volatile HttpResponseInfo info;
    private long receivedBytes;

    HttpUrlRequest(HttpUrlRequestBuilder builder) {
        engine = builder.engine;
        callback = builder.callback;
        executor = builder.executor;
        headers = new ArrayList<>(builder.headers);
        cacheDisabled = builder.cacheDisabled;
        upload = builder.uploadDataProvider;
        uploadExecutor = builder.uploadExecutor;
        sendBody = upload != null;
        method = builder.method != null ? builder.method : "GET";
        urlChain.add(builder.url);
    }

    @Override
    public void start() {
        synchronized (lock) {
            if (state != State.NEW) throw new IllegalStateException("Request is already started.");
            if (!METHODS.contains(method)) throw new IllegalArgumentException("Invalid http method " + method);
            if (upload != null && !hasHeader("Content-Type")) {
                throw new IllegalArgumentException("Requests with upload data must have a Content-Type.");
            }
            engine.requestStarted();
            state = State.CONNECTING;
        }
        engine.network().execute(this::connect);
    }

    @Override
    public void followRedirect() {
        synchronized (lock) {
            if (state == State.DONE) return;
            if (state != State.REDIRECT_RECEIVED) throw new IllegalStateException("No redirect to follow.");
            urlChain.add(pendingRedirect);
            // As browsers do: 303 turns any method but HEAD into GET, 301 and 302 turn POST into GET.
            boolean toGet = (redirectStatus == 303 && !"HEAD".equals(method))
                    || ((redirectStatus == 301 || redirectStatus == 302) && "POST".equals(method));
            if (toGet) {
                method = "GET";
                sendBody = false;
                headers.removeIf(header -> BODY_HEADERS.contains(header.getKey().toLowerCase()));
            }
            state = State.CONNECTING;
        }
        engine.network().execute(this::connect);
    }

    @Override
    public void read(ByteBuffer buffer) {
        // Unlike Cronet's native request, which rejects a ByteBuffer that is not direct, this stub
        // also accepts heap buffers, since it copies through its own byte array.
        if (!buffer.hasRemaining()) throw new IllegalArgumentException("ByteBuffer is already full.");
        synchronized (lock) {
            if (state == State.DONE) return;
            if (state != State.AWAITING_READ) throw new IllegalStateException("Unexpected read attempt.");
            state = State.READING;
        }
        engine.network().execute(() -> readBody(buffer));
    }

    @Override
    public void cancel() {
        if (markDone(true)) {
            postTerminal(() -> callback.onCanceled(this, info));
        }
    }

    @Override
    public boolean isDone() {
        synchronized (lock) {
            return state == State.DONE;
        }
    }

    /**
     * Unlike Cronet, which reports finer steps such as resolving the host or connecting, this stub
     * maps its states onto four values only: WAITING_FOR_RESPONSE, READING_RESPONSE, IDLE and
     * INVALID.
     */
    @Override
    public void getStatus(StatusListener listener) {
        int status;
        synchronized (lock) {
            switch (state) {
                case CONNECTING: status = Status.WAITING_FOR_RESPONSE; break;
                case READING: status = Status.READING_RESPONSE; break;
                case REDIRECT_RECEIVED:
                case AWAITING_READ: status = Status.IDLE; break;
                default: status = Status.INVALID; break;
            }
        }
        executor.execute(() -> listener.onStatus(status));
    }

    /** Network thread: sends the request to the last URL of the chain and receives the response head. */
    private void connect() {
        boolean connected = false;
        try {
            List<String> chain;
            long receivedBefore;
            synchronized (lock) {
                if (state != State.CONNECTING) return;
                chain = new ArrayList<>(urlChain);
                receivedBefore = receivedBytes;
            }
            URL url = new URL(chain.get(chain.size() - 1));
            HttpURLConnection c = engine.open(url);
            synchronized (lock) {
                if (state == State.DONE) return;
                connection = c;
            }
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(!cacheDisabled);
            c.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers) {
                c.addRequestProperty(header.getKey(), header.getValue());
            }
            if (!hasHeader("User-Agent")) {
                c.setRequestProperty("User-Agent", engine.userAgent());
            }
            if (sendBody) {
                c.setDoOutput(true);
                long length = onUploadExecutor(upload::getLength);
                if (length >= 0) {
                    c.setFixedLengthStreamingMode(length);
                } else {
                    c.setChunkedStreamingMode(0);
                }
                c.connect();
                connected = true;
                sendBody(c, length);
            } else {
                c.connect();
                connected = true;
            }
            HttpResponseInfo response = HttpResponseInfo.of(c, chain, receivedBefore);
            int status = response.getHttpStatusCode();
            String location = status >= 300 && status < 400 && status != 304 ? c.getHeaderField("Location") : null;
            if (location != null) {
                String next = new URL(url, location).toString();
                c.disconnect();
                synchronized (lock) {
                    if (state == State.DONE) return;
                    receivedBytes = response.getReceivedByteCount();
                    info = response;
                    connection = null;
                    pendingRedirect = next;
                    redirectStatus = status;
                    state = State.REDIRECT_RECEIVED;
                }
                post(() -> callback.onRedirectReceived(this, response, next));
            } else {
                // HttpURLConnection gives the body of an error status through getErrorStream().
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                synchronized (lock) {
                    if (state == State.DONE) return;
                    receivedBytes = response.getReceivedByteCount();
                    info = response;
                    body = in != null ? in : InputStream.nullInputStream();
                    state = State.AWAITING_READ;
                }
                post(() -> callback.onResponseStarted(this, response));
            }
        } catch (UploadFailure e) {
            fail(new HttpCallbackException("Exception received from UploadDataProvider", e.getCause()));
        } catch (IOException e) {
            fail(HttpNetworkException.from(e, connected));
        } catch (RuntimeException e) {
            fail(new HttpNetworkException("Exception in request: " + e, e, NetworkException.ERROR_OTHER, -2));
        }
    }

    /** Network thread: one read of the body into buffer, or onSucceeded at its end. */
    private void readBody(ByteBuffer buffer) {
        InputStream in;
        synchronized (lock) {
            if (state != State.READING) return;
            in = body;
            if (chunk == null) chunk = new byte[64 * 1024];
        }
        try {
            int count = in.read(chunk, 0, Math.min(buffer.remaining(), chunk.length));
            if (count < 0) {
                if (markDone(false)) {
                    postTerminal(() -> callback.onSucceeded(this, info));
                }
                return;
            }
            HttpResponseInfo response;
            synchronized (lock) {
                if (state != State.READING) return;
                buffer.put(chunk, 0, count);
                receivedBytes += count;
                response = info;
                response.setReceivedByteCount(receivedBytes);
                state = State.AWAITING_READ;
            }
            post(() -> callback.onReadCompleted(this, response, buffer));
        } catch (IOException e) {
            fail(HttpNetworkException.from(e, true));
        }
    }

    /** Network thread: writes the upload body, read from the provider on its executor. */
    private void sendBody(HttpURLConnection c, long length) throws IOException {
        if (bodyReadBefore) {
            awaitSink(() -> upload.rewind(sink));
        }
        bodyReadBefore = true;
        ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
        try (OutputStream out = c.getOutputStream()) {
            long sent = 0;
            while (length < 0 || sent < length) {
                buffer.clear();
                boolean last = awaitSink(() -> upload.read(sink, buffer));
                buffer.flip();
                int count = buffer.remaining();
                if (length >= 0 && sent + count > length) {
                    throw new UploadFailure(new IllegalArgumentException("Read upload data length " + (sent + count) + " exceeds expected length " + length));
                }
                if (length >= 0 && last) {
                    throw new UploadFailure(new IllegalArgumentException("Non-chunked upload can't have last chunk"));
                }
                out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), count);
                sent += count;
                if (last) break;
            }
        }
    }

    /** Calls the provider on its executor and waits for its answer to the sink. */
    private boolean awaitSink(ProviderCall call) throws IOException {
        sink.results.clear();
        onUploadExecutor(() -> {
            call.run();
            return null;
        });
        while (true) {
            Object result;
            try {
                result = sink.results.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
            if (result instanceof Exception) throw new UploadFailure((Exception) result);
            if (result != null) return (Boolean) result;
            if (isDone()) throw new InterruptedIOException("Request is done");
        }
    }

    private <T> T onUploadExecutor(Callable<T> task) throws IOException {
        FutureTask<T> future = new FutureTask<>(task);
        uploadExecutor.execute(future);
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw new UploadFailure(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    private boolean hasHeader(String name) {
        for (Map.Entry<String, String> header : headers) {
            if (header.getKey().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private void fail(CronetException exception) {
        if (markDone(true)) {
            postTerminal(() -> callback.onFailed(this, info, exception));
        }
    }

    /**
     * Ends the request once: false if it had not started or was already done. A finished body is
     * closed so the connection can be reused; otherwise the connection is dropped, on a network
     * thread, as HttpURLConnection may block there until a pending read returns.
     */
    private boolean markDone(boolean dropConnection) {
        HttpURLConnection c;
        InputStream in;
        synchronized (lock) {
            if (state == State.NEW || state == State.DONE) return false;
            state = State.DONE;
            c = connection;
            in = body;
            connection = null;
            body = null;
        }
        engine.requestFinished();
        if (dropConnection) {
            if (c != null) {
                try {
                    engine.network().execute(c::disconnect);
                } catch (RejectedExecutionException e) {
                    c.disconnect();
                }
            }
        } else if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // The whole body was read; nothing is lost.
            }
        }
        if (upload != null) {
            uploadExecutor.execute(() -> {
                try {
                    upload.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close upload data provider", e);
                }
            });
        }
        return true;
    }

    /** Hands a non-final callback to the executor; it is dropped if the request is done by then. */
    private void post(CallbackCall call) {
        try {
            executor.execute(() -> {
                synchronized (lock) {
                    if (state == State.DONE) return;
                }
                try {
                    call.run();
                } catch (Throwable t) {
                    fail(new HttpCallbackException("Exception received from UrlRequest.Callback", t));
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Executor rejected a callback; the request ends without one", e);
            markDone(true);
        }
    }

    private void postTerminal(Runnable call) {
        try {
            executor.execute(() -> {
                try {
                    call.run();
                } catch (Throwable t) {
                    Log.e(TAG, "Exception in final callback", t);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Executor rejected the final callback", e);
        }
    }

    private interface CallbackCall {
        void run() throws Exception;
    }

    private interface ProviderCall {
        void run() throws Exception;
    }

    /** An error of the caller's UploadDataProvider, reported as a CallbackException. */
    private static final class UploadFailure extends IOException {
        UploadFailure(Throwable cause) {
            super(cause);
        }
    }

    private static final class UploadSink extends UploadDataSink {
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        @Override
        public void onReadSucceeded(boolean finalChunk) {
            results.add(finalChunk);
        }

        @Override
        public void onReadError(Exception exception) {
            results.add(exception);
        }

        @Override
        public void onRewindSucceeded() {
            results.add(Boolean.FALSE);
        }

        @Override
        public void onRewindError(Exception exception) {
            results.add(exception);
        }
    }
}
