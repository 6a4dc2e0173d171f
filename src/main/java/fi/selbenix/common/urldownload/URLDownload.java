/*
 * Describes one HTTP request (GET, POST, DELETE or PUT). It holds both the request's configuration
 * and the state of its current attempt, and keeps the body in a destination file or, when none is
 * given, in memory. Callers set the URL, method, headers, credentials, upload bytes, timeouts,
 * retry and resume options. Setters such as setHttpStatusCode, setResponseHeaders and setEtag,
 * plus onProgressUpdate, record the outcome of an attempt. Listener events are posted through the
 * callback executor and dropped if the download is canceled by the time they run. The range offset
 * is combined with a 206 status to report totals across a resume, and reset clears the per-attempt
 * state so the same object can run again.
 */
package fi.selbenix.common.urldownload;

import android.util.Base64;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.Cancelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

public class URLDownload implements ProgressListener, Cancelable {

    /**
     * Supported HTTP methods. requestMethodString maps each constant to its upper-case name, and
     * the default response interceptor treats GET differently from the rest.
     */
    public enum RequestMethod {
        GET,
        POST,
        DELETE,
        PUT;

        /**
         * @param name The case-insensitive name of a request method, such as "get", "post", ...
         * @return The corresponding RequestMethod instance.
         * @throws IllegalArgumentException if the request method is invalid.
         */
        @NotNull
        public static RequestMethod fromString(@NotNull String name) throws IllegalArgumentException {
            // Lower-casing with Locale.ROOT keeps the match independent of the device locale, so
            // "Get", "GET" and "get" all yield GET, while "patch" reaches the default branch and
            // throws.
            String lowerCaseName = name.toLowerCase(Locale.ROOT);
            switch (lowerCaseName) {
                case "get": return GET;
                case "post": return POST;
                case "delete": return DELETE;
                case "put": return PUT;
                default: throw new IllegalArgumentException("Unknown method: " + name);
            }
        }
    }

    /**
     * Callback base class with empty defaults, so subclasses override only the events they need.
     * Each call arrives through the download's callback executor and is skipped once the download
     * is canceled.
     */
    public static abstract class Listener {
        public void onStart(@NotNull URLDownload download) {
        }
        public void onCompletion(@NotNull URLDownload download, boolean success, @Nullable Exception e) {
        }
        public void onDownloadProgress(@NotNull URLDownload download) {
        }
        public void onReceivedResponse(@NotNull URLDownload download) {
        }
    }

    /**
     * A ResponseInterceptor is given an opportunity to skip the downloading of the HTTP body.
     */
    public interface ResponseInterceptor {
        /**
         * Returning false means the body of a response with this status, method and headers is not
         * downloaded.
         */
        boolean shouldDownloadBody(int httpStatusCode, URLDownload.RequestMethod requestMethod, Map<String, String> responseHeaders);
    }

    /** The amount of time (ms) after which a call is stopped. */
    final static int DEFAULT_CALL_TIME_OUT_IN_MS = 20000;

    /** The amount of time (ms) we will wait for a TCP connection to be established to server (transport layer). */
    final static int DEFAULT_CONNECT_TIME_OUT_IN_MS = 10000;

    /** The amount of time (ms) after which reads from server are stopped (application layer). */
    final static int DEFAULT_READ_TIME_OUT_IN_MS = 10000;

    final static int DEFAULT_MAX_RETRY_COUNT = -1;

    private int mCallTimeout;

    private boolean mCheckForFullFileInNextRetry;

    private int mConnectTimeout;

    /**
     * Executor on which every listener notification runs. It is UiThreadExecutor.INSTANCE unless
     * the three-argument constructor supplies another.
     */
    @NotNull
    private final Executor mCallbackExecutor;

    /**
     * Body of an in-memory download. It stays null for file downloads and until setDownloadedBytes
     * is called.
     */
    @Nullable
    private byte[] mDownloadedBytes;

    @Nullable
    private byte[] mBytesToUpload;

    @Nullable
    private final File mDestinationFile;

    private boolean mDidTimeout;

    @Nullable
    private String mEtag;

    /**
     * Length of the current response body as last reported; a negative value makes
     * getExpectedTotalContentLength return -1.
     */
    private long mExpectedContentLength = 0;

    private int mHttpStatusCode;

    /**
     * Read and written through the synchronized isCanceled and cancel, because listener runnables
     * check it on the callback executor's thread.
     */
    private boolean mIsCanceled;

    @Nullable
    private Listener mListener;

    /**
     * Wall-clock time of the last progress notification. It is 0 after construction or reset, so
     * the first update always notifies.
     */
    private long mLastProgressUpdateTimestamp;

    /**
     * Handle of the in-flight request; cancel forwards to it when it is set.
     */
    @Nullable
    private Cancelable mNetworkRequest;

    private int mReadTimeout;

    @Nullable
    private URLDownloadQueue mQueue;

    /**
     * Byte offset where a resumed request starts. It is added to the response counts only when the
     * status is 206 Partial Content.
     */
    private long mRangeBeginValue;

    /**
     * The length of the HTTP response we have received so far.
     */
    private long mReceivedResponseLength = 0;
    /**
     * Created lazily by setRequestHeader and null until the first header is set. Keys match
     * case-sensitively here, unlike response header lookup.
     */
    @Nullable
    private Map<String, String> mRequestHeaders;
    /**
     * Looked up case-insensitively by getResponseHeader.
     */
    @Nullable
    private Map<String, String> mResponseHeaders;

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    private String mContentType;
    private final URL mURL;
    private int mMaxRetryCount;
    private RequestMethod mRequestMethod;
    private boolean mCanTryResume;

    private ResponseInterceptor mResponseInterceptor;

    /**
     * Callbacks go to the UI-thread executor; a null file means the body is kept in memory.
     */
    public URLDownload(@NotNull URL url, @Nullable File destinationFile) {
        this(url, destinationFile, UiThreadExecutor.INSTANCE);
    }

    public URLDownload(@NotNull URL url) {
        this(url, null, UiThreadExecutor.INSTANCE);
    }

    /**
     * Sets Basic Authentication header for this request using UTF-8 encoding.
     * For other encodings, use {@link #setBasicAuthentication(String, String, Charset)}.
     *
     * @param username Username for HTTP Basic Authentication.
     * @param password Password for HTTP Basic Authentication.
     */
    public void setBasicAuthentication(@Nullable String username, @Nullable String password) {
        // Delegates with UTF-8, so non-ASCII credentials become UTF-8 bytes before Base64
        // encoding.
        setBasicAuthentication(username, password, Charset.forName("UTF-8"));
    }

    /**
     * Starts as a resumable GET with default timeouts, the default retry count and no headers. The
     * interceptor built below decides which responses have their bodies downloaded.
     */
    public URLDownload(@NotNull URL url, @Nullable File destinationFile, @NotNull Executor callbackExecutor) {
        mURL = url;
        mCallbackExecutor = callbackExecutor;
        mRequestMethod = RequestMethod.GET;
        mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;
        mReadTimeout = DEFAULT_READ_TIME_OUT_IN_MS;
        mConnectTimeout = DEFAULT_CONNECT_TIME_OUT_IN_MS;
        mCallTimeout = DEFAULT_CALL_TIME_OUT_IN_MS;
        mCanTryResume = true;
        mDestinationFile = destinationFile;

        mResponseInterceptor = new ResponseInterceptor() {
            @Override
            public boolean shouldDownloadBody(int httpStatusCode, RequestMethod requestMethod,
                                              Map<String, String> responseHeaders) {
                // GET bodies are taken only for 200 OK and 206 Partial Content, so a 204 or 304 to
                // a GET skips the body. Other methods accept any 2xx; for example, 204 / 100 is 2.
                switch (requestMethod) {
                    case GET:
                        return httpStatusCode == HttpURLConnection.HTTP_OK ||
                                httpStatusCode == HttpURLConnection.HTTP_PARTIAL;
                    default:
                        return httpStatusCode / 100 == 2;
                }
            }
        };
    }

    private long getExpectedContentLength() {
        return mExpectedContentLength;
    }

    private long getNumBytesToSend() {
        return mBytesToUpload != null ? mBytesToUpload.length : 0;
    }

    @Nullable
    public static URL getUrlFromString(String urlString) {
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            // Malformed input is logged and reported as null instead of throwing.
            Log.error(e);
            return null;
        }
        return url;
    }

    public boolean canTryResume() {
        return mCanTryResume;
    }

    @Override
    public synchronized void cancel() {
        // Repeat calls return early, so the network request and the queue are each told only once.
        if (isCanceled()) {
            return;
        }
        mIsCanceled = true;

        if (mNetworkRequest != null) {
            mNetworkRequest.cancel();
        }

        // The assigned queue, if any, is passed this download through cancelDownload. This happens
        // after the flag is set, so any callback still pending sees the download as canceled.
        if (mQueue != null) {
            mQueue.cancelDownload(this);
        }
    }

    /**
     * @return true if the next retry should check for the full file on disk.
     */
    public boolean checkForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    public boolean didTimeout() {
        return mDidTimeout;
    }

    /**
     * @return the data that is to be uploaded, may be null if no explicit upload data was set
     */
    @Nullable
    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    public int getCallTimeout() {
        return mCallTimeout;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    @Nullable
    public String getContentType() {
        return mContentType;
    }

    /**
     * @return A file where the download will be stored to. Null if the download is stored in memory.
     */
    @Nullable
    public File getDestinationFile() {
        return mDestinationFile;
    }

    /**
     * Returns the bytes downloaded when the destination file is null.
     *
     * @return Bytes downloaded or null if the download is written to a file.
     */
    @Nullable
    public byte[] getDownloadedBytes() {
        if (mDestinationFile == null) {
            // An in-memory download with nothing stored yet yields an empty array rather than
            // null.
            return mDownloadedBytes != null ? mDownloadedBytes : new byte[0];
        } else {
            // File downloads do not expose bytes; the assertion flags the access and null is
            // returned.
            Assertions.fail("Downloaded bytes shouldn't be accessed when destination file has been set.");
            return null;
        }
    }

    @Nullable
    public String getEtag() {
        return mEtag;
    }

    /**
     * Total number of bytes expected on the full file
     */
    public long getExpectedTotalContentLength() {
        long expectedTotalContentLength = getExpectedContentLength();
        // A negative length becomes -1 whatever the status.
        if (expectedTotalContentLength < 0) {
            return -1;
        }
        long totalContentLength = expectedTotalContentLength;
        int httpStatusCode = getHttpStatusCode();

        // A 206 body covers only the part after the range start, so the offset is added back: a
        // range of 5000 plus 3000 expected bytes gives 8000. For a 200 the offset is ignored
        // because the whole file is sent.
        if (httpStatusCode == HttpURLConnection.HTTP_PARTIAL) {
            totalContentLength += mRangeBeginValue;
        }

        return totalContentLength;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public Cancelable getNetworkRequest() {
        return mNetworkRequest;
    }

    /**
     * @return offset for download in the case of resumes
     */
    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public long getReceivedResponseLength() {
        return mReceivedResponseLength;
    }

    /**
     * @return Total number of bytes received so far
     */
    public long getReceivedTotalLength() {
        long totalLengthReceivedSoFar = getReceivedResponseLength();
        int httpStatusCode = getHttpStatusCode();

        // Uses the same offset rule as getExpectedTotalContentLength: after resuming at 5000 with
        // 1200 bytes of the 206 body received, this returns 6200.
        if (httpStatusCode == HttpURLConnection.HTTP_PARTIAL) {
            return totalLengthReceivedSoFar + mRangeBeginValue;
        }

        return totalLengthReceivedSoFar;
    }

    @Nullable
    public String getRequestHeader(String header) {
        return mRequestHeaders != null ? mRequestHeaders.get(header) : null;
    }

    @Nullable
    public Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    public RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    @Nullable
    public String getResponseAsUTF8String() {
        byte[] rawResponse = getDownloadedBytes();
        // Gets its bytes from getDownloadedBytes, so it applies to in-memory downloads.
        return new String(rawResponse, Charset.forName("UTF-8"));
    }

    @Nullable
    public String getResponseHeader(@Nullable String headerKey) {
        if (mResponseHeaders == null) return null;
        // Linear scan comparing lower-cased keys, so "content-type" finds "Content-Type"; null
        // keys are skipped.
        for (Map.Entry<String, String> entry : mResponseHeaders.entrySet()) {
            final String key = entry.getKey();
            if (key == null) continue;
            if (key.toLowerCase(Locale.US).equals(headerKey.toLowerCase(Locale.US))) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Nullable
    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    public URL getURL() {
        return mURL;
    }

    /**
     * @return true if and only if has non-default timeout values.
     */
    public boolean hasCustomTimeout() {
        // True as soon as any one of the three timeouts differs from its default.
        return !(mConnectTimeout == DEFAULT_CONNECT_TIME_OUT_IN_MS &&
                mReadTimeout == DEFAULT_READ_TIME_OUT_IN_MS &&
                mCallTimeout == DEFAULT_CALL_TIME_OUT_IN_MS);
    }

    /**
     * @return true if this download has been canceled, false otherwise.
     */
    @Override
    public synchronized boolean isCanceled() {
        return mIsCanceled;
    }

    public boolean needsCustomClient() {
        // A custom client is needed exactly when a timeout has been changed.
        return hasCustomTimeout();
    }

    public void notifyListenerOnDownloadComplete(boolean success, @Nullable Exception e) {
        Log.verbose("notifyListenerOnDownloadComplete, success: %s", success);
        // Cancellation is rechecked when the runnable executes, so a completion queued just before
        // cancel is still dropped. A listener must be set by then, as the assertion requires.
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    Log.warn("download already canceled, event ignored");
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onCompletion(URLDownload.this, success, e);
            }
        });
    }

    public void notifyListenerOnDownloadProgress() {
        // Skipped if the download is canceled when the runnable runs.
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    Log.warn("download canceled, event ignored");
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onDownloadProgress(URLDownload.this);
            }
        });
    }

    public void notifyListenerOnReceivedResponse() {
        // Dropped silently, without the warning the other notifiers log, if canceled at run time.
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onReceivedResponse(URLDownload.this);
            }
        });
    }

    public void notifyListenerOnStart() {
        // Same run-time cancellation check as the other notifiers.
        mCallbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    return;
                }
                Assertions.assertTrue(mListener != null);
                mListener.onStart(URLDownload.this);
            }
        });
    }

    @Override
    public void onProgressUpdate(long bytesSoFar, long contentLength) {
        // Both counters are stored on every call, including throttled ones, so the getters stay
        // current.
        mReceivedResponseLength = bytesSoFar;
        mExpectedContentLength = contentLength;

        long now = System.currentTimeMillis();
        // The check is strictly greater than 100: updates at 1000, 1050 and 1101 ms notify only at
        // 1000 and 1101, and a gap of exactly 100 ms is skipped.
        if (now - mLastProgressUpdateTimestamp > 100) {
            // Throttle progress notifications to at most one per 100 ms.
            notifyListenerOnDownloadProgress();
            mLastProgressUpdateTimestamp = now;
        }
    }

    public String requestMethodString() {
        String method = null;
        switch (mRequestMethod) {
            case DELETE: method = "DELETE"; break;
            case GET: method = "GET"; break;
            case POST: method = "POST"; break;
            case PUT: method = "PUT"; break;
            default:
                Assertions.fail("Unsupported request method " + mRequestMethod);
        }
        return method;
    }

    /**
     * Clears the outcome of the previous attempt, including the canceled flag, network handle and
     * range offset. URL, method, request headers, upload bytes, timeouts, listener, queue and
     * interceptor keep their configured values, so the same object can run again.
     */
    public void reset() {
        mReceivedResponseLength = 0;
        mHttpStatusCode = 0;
        mIsCanceled = false;
        mDownloadedBytes = null;
        mLastProgressUpdateTimestamp = 0;
        mExpectedContentLength = 0;
        mRangeBeginValue = 0;
        mResponseHeaders = null;
        mDidTimeout = false;
        mEtag = null;
        mNetworkRequest = null;

        mCheckForFullFileInNextRetry = false;
    }

    /**
     * Zeroes only the per-response count and keeps mRangeBeginValue, so getReceivedTotalLength
     * still counts from the resume offset once a 206 arrives.
     */
    public void resetResponseLengthForResume() {
        mReceivedResponseLength = 0;
    }

    /**
     * Sets Basic Authentication header for this request as raw bytes.
     *
     * @param username Username for HTTP Basic Authentication.
     * @param password Password for HTTP Basic Authentication.
     * @param charset Charset used to get raw bytes from String.
     */
    public void setBasicAuthentication(@Nullable String username, @Nullable String password,
                                       Charset charset) {
        // If either part is missing, a warning is logged and any existing Authorization header is
        // left untouched.
        if (username == null || password == null) {
            Log.warn("Username or password is nil");
            return;
        }
        String credentials = username + ":" + password;
        byte[] rawCredentials = credentials.getBytes(charset);
        // NO_WRAP keeps the encoded value on one line, as a header value requires.
        String encodedCredentials = Base64.encodeToString(rawCredentials, Base64.NO_WRAP);
        // Shares the Authorization key with setBearerToken, so whichever is called last wins.
        setRequestHeader("Authorization", "Basic " + encodedCredentials);
    }

    /**
     * Sets Bearer token header for this request.
     *
     * @param token Token for HTTP Bearer authentication.
     */
    public void setBearerToken(@Nullable String token) {
        // A null token removes the Authorization header, including one set by
        // setBasicAuthentication.
        setRequestHeader("Authorization", token != null ? "Bearer " + token : null);
    }

    public void setBytesToUpload(byte[] bytesToUpload) {
        mBytesToUpload = bytesToUpload;
    }

    public void setCallTimeout(int callTimeout) {
        mCallTimeout = callTimeout;
    }

    public void setCanTryResume(boolean canTryResume) {
        mCanTryResume = canTryResume;
    }

    public void setCheckForFullFileInNextRetry(boolean checkForFullFileInNextRetry) {
        mCheckForFullFileInNextRetry = checkForFullFileInNextRetry;
    }

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setDidTimeout(boolean didTimeout) {
        mDidTimeout = didTimeout;
    }

    public void setDownloadedBytes(@Nullable byte[] downloadedBytes) {
        mDownloadedBytes = downloadedBytes;
    }

    public void setEtag(@Nullable String etag) {
        mEtag = etag;
    }

    public void setExpectedContentLength(long expectedContentLength) {
        mExpectedContentLength = expectedContentLength;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        mHttpStatusCode = httpStatusCode;
    }

    @Nullable
    public Listener getListener() {
        return mListener;
    }

    /**
     * Must be non-null before any notification runs, since each notifier asserts it.
     */
    public void setListener(@Nullable Listener listener) {

        mListener = listener;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        mMaxRetryCount = maxRetryCount;
    }

    public void setNetworkRequest(@Nullable Cancelable networkRequest) {
        mNetworkRequest = networkRequest;
    }

    public void setQueue(@Nullable URLDownloadQueue queue) {
        mQueue = queue;
    }

    public void setRangeBeginValue(long rangeBeginValue) {
        mRangeBeginValue = rangeBeginValue;
    }

    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    public void setRequestHeader(String header, @Nullable String value) {
        // The map is created on first use, even when the call is a removal.
        if (mRequestHeaders == null) {
            mRequestHeaders = new HashMap<>();
        }
        // A null value deletes the header instead of storing null.
        if (value != null) {
            mRequestHeaders.put(header, value);
        } else {
            mRequestHeaders.remove(header);
        }
    }

    public void setRequestMethod(RequestMethod requestMethod) {
        mRequestMethod = requestMethod;
    }

    public void setResponseHeaders(@Nullable Map<String, String> responseHeaders) {
        mResponseHeaders = responseHeaders;
    }

    public void setResponseInterceptor(ResponseInterceptor responseInterceptor) {
        this.mResponseInterceptor = responseInterceptor;
    }

    @Override
    public String toString() {
        // super.hashCode is Object's identity hash, so two downloads of the same URL print
        // differently.
        return "URLDownload@" + Integer.toHexString(super.hashCode()) + '{' +
                "mURL=" + mURL +
                '}';
    }
}
