package fi.selbenix.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.MraidAppEvent;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.webview.WebViewWrapper;

/**
 * A web view whose page talks to the app through the MRAID bridge. Messages the page posts to
 * RichieAndroidJSI go to the listener and to a {@link RichieMraidEventProcessor}, on the main
 * thread; replies the processor makes are run as scripts in the page. The wrapper shows either an
 * MRAID ad or, built from a key-value store and a request queue, any other bridge page (articles,
 * paywall, consent).
 */
public final class MraidWebViewWrapper {

    public interface Listener {
        /**
         * Returns true when the client handled the navigation to url, so the web view does not.
         */
        boolean contentInterceptedByClient(@NonNull String url);

        void onConsoleMessage(String message);

        /**
         * Every message the page posts, by name, with its arguments as JSON text.
         */
        void onEventReceived(String eventName, String data);

        void onHideCustomView(@NonNull WebView view);

        /**
         * A link the client did not intercept; the wrapper opens it.
         */
        void onLinkClicked(String url);

        void onMraidAppEvent(@NonNull MraidAppEvent event);

        void onPageCommitVisible(@NonNull WebView view, @NonNull String url);

        void onProgressChanged(@NonNull WebView view, int newProgress);

        void onShowCustomView(@NonNull WebView view, @NonNull View customView, @NonNull WebChromeClient.CustomViewCallback callback);

        boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

        void onWebViewLoadFailed(int errorCode, String description, String failingUrl);

        /**
         * Called when a page has finished loading. isMraid is true for an ad's page.
         */
        void onWebViewLoaded(boolean isMraid);

        @Nullable
        WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull WebResourceRequest request);

        /**
         * Returns true to let the web view load url itself, without interception.
         */
        boolean skipOverrideUrlLoading(@NonNull View view, @NonNull String url);
    }

    private final Context mContext;
    private final RichieMraidEventProcessor mEventProcessor;
    @Nullable
    private final Ad mAd;
    private final WebViewWrapper mWebViewWrapper;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private Listener mListener;
    @Nullable
    private String mUrl;
    private boolean mDisposed;

    /**
     * Shows an ad. Messages carry the ad's identifier to the processor.
     */
    MraidWebViewWrapper(Context context, RichieMraidEventProcessor eventProcessor, @Nullable Ad ad, boolean useNestedScrollWebView) {
        mContext = context;
        mEventProcessor = eventProcessor;
        mAd = ad;
        // Console messages name their source relative to the ad's directory.
        mWebViewWrapper = new WebViewWrapper(context, ad != null ? ad.getDir().getAbsolutePath() : null, useNestedScrollWebView);
        mWebViewWrapper.configureJavascriptInterface(this::postMessage);
        mWebViewWrapper.configureWebViewClients(new Client());
    }

    public MraidWebViewWrapper(Context context, KeyValueStore globalParametersStore, IUrlDownloadQueue nativeRequestQueue) {
        this(context, globalParametersStore, nativeRequestQueue, false);
    }

    /**
     * Pages without an ad get a processor of their own, without analytics.
     */
    public MraidWebViewWrapper(Context context, KeyValueStore globalParametersStore, IUrlDownloadQueue nativeRequestQueue, boolean useNestedScrollWebView) {
        this(context, new RichieMraidEventProcessor(null, globalParametersStore, new MraidNativeRequest(nativeRequestQueue)), null, useNestedScrollWebView);
    }

    @Nullable
    private String getAdIdentifier() {
        return mAd != null ? mAd.getIdentifier() : null;
    }

    /**
     * Called on the web view's bridge thread.
     */
    private void postMessage(String messageName, String messageArgumentsJSON, String messageReference) {
        mMainThreadHandler.post(() -> onMessageReceived(messageName, messageArgumentsJSON, messageReference));
    }

    private void onMessageReceived(String messageName, String messageArgumentsJSON, String messageReference) {
        if (mDisposed) {
            return;
        }
        if (mListener != null) {
            mListener.onEventReceived(messageName, messageArgumentsJSON);
        }
        // An ad's processor is shared by all ads, so its replies are pointed at this page before
        // each message.
        mEventProcessor.setCallbackHandler(this::evaluateJavascript);
        mEventProcessor.setAppEvents(this::onMraidAppEvent);
        mEventProcessor.setToastPresenter(new RichieMraidEventProcessor.ToastPresenter(mContext));
        mEventProcessor.handleEventMessage(messageName, messageArgumentsJSON, messageReference, getAdIdentifier(), mContext);
    }

    private void onMraidAppEvent(@NonNull MraidAppEvent event) {
        if (!mDisposed && mListener != null) {
            mListener.onMraidAppEvent(event);
        }
    }

    private void setViewable(boolean viewable) {
        // Pages without the SDK script ignore this.
        evaluateJavascript("if (window.richie && richie.sdk && richie.sdk.setViewable) { richie.sdk.setViewable(" + viewable + "); }");
    }

    public void didAppear() {
        if (!mDisposed) {
            setViewable(true);
        }
    }

    public void didDisappear() {
        if (!mDisposed) {
            setViewable(false);
        }
    }

    /**
     * Stops loading and callbacks and destroys the web view. The wrapper must not be used after
     * this.
     */
    public void dispose() {
        if (mDisposed) {
            return;
        }
        mDisposed = true;
        mListener = null;
        mWebViewWrapper.dispose();
        mWebViewWrapper.getView().destroy();
    }

    public void evaluateJavascript(String script) {
        if (mDisposed) {
            Log.warn("Web view has been disposed.");
            return;
        }
        mWebViewWrapper.evaluateJavascript(script, null);
    }

    @Nullable
    public Listener getListener() {
        return mListener;
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    public WebView getWebView() {
        return mWebViewWrapper.getView();
    }

    public WebViewWrapper getWebViewWrapper() {
        return mWebViewWrapper;
    }

    /**
     * Sets the URL that {@link #load()} loads.
     */
    public void setUrl(@Nullable String url) {
        mUrl = url;
    }

    public void load() {
        if (mDisposed || mUrl == null) {
            return;
        }
        mWebViewWrapper.loadUrl(mUrl);
    }

    private final class Client implements WebViewWrapper.WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(View view, String url) {
            Listener listener = mListener;
            if (listener != null && listener.skipOverrideUrlLoading(view, url)) {
                return false;
            }
            if (listener != null && listener.contentInterceptedByClient(url)) {
                return true;
            }
            // A link the client leaves is opened as an MRAID open request, which also records
            // the click for an ad.
            if (listener != null) {
                listener.onLinkClicked(url);
            }
            mEventProcessor.postMraidOpenUrl(url, getAdIdentifier(), mContext);
            return true;
        }

        @Override
        public void onShowCustomView(WebView view, View viewToShow, WebChromeClient.CustomViewCallback callback) {
            if (mListener != null) {
                mListener.onShowCustomView(view, viewToShow, callback);
            }
        }

        @Override
        public void onHideCustomView(WebView view) {
            if (mListener != null) {
                mListener.onHideCustomView(view);
            }
        }

        @Override
        public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
            return mListener != null && mListener.onShowFileChooser(filePathCallback, params);
        }

        @Override
        public void onProgressChanged(View view, int progress) {
            if (mListener != null) {
                mListener.onProgressChanged((WebView) view, progress);
            }
        }

        @Override
        public void onPageStarted(View view, String url) {
        }

        @Override
        public void onPageFinished(View view, String url) {
            if (mListener != null) {
                mListener.onWebViewLoaded(mAd != null);
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (mListener != null) {
                mListener.onPageCommitVisible(view, url);
            }
        }

        @Override
        public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
            if (mListener != null) {
                mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onConsoleMessage(View view, String message) {
            if (mListener != null) {
                mListener.onConsoleMessage(message);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {
            return mListener != null ? mListener.shouldInterceptRequest(view, webResourceRequest) : null;
        }
    }
}
