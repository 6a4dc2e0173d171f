/*
 * Builds one WebView, either a NestedScrollWebView or a plain WebView, and exposes a narrow API
 * for loading, running script and receiving callbacks. The constructor enables JavaScript and file
 * access, turns zoom off, may apply dark rendering and installs a chrome client with no overrides.
 * configureWebViewClients later replaces that chrome client and adds a view client; both forward
 * to one caller-supplied WebViewClient, and console messages first get a shortened source name.
 * Double taps reach the shared mDoubleTapListener through a gesture detector inside the WebView
 * subclass. dispose clears the listener and both clients.
 */
package fi.selbenix.common.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import fi.selbenix.common.ui.DoubleTapListener;
import fi.selbenix.common.utils.DarkModeKt;

import java.util.Map;


@SuppressWarnings("WeakerAccess")
@SuppressLint("SetJavaScriptEnabled")
public final class WebViewWrapper {

    /**
     * Receives messages that page script sends through the bridge installed by
     * configureJavascriptInterface. Only the three-argument form arrives here: one- and
     * two-argument postMessage calls reach the base class's empty overloads and have no effect.
     */
    public interface JavascriptInterface {
        void messageReceived(String messageName, String messageArgumentsJSON, String messageReference);
    }

    // WebViewClient
    //TODO: Rename this to something appropriate
    public interface WebViewClient {
        /**
         * One sink for both the view-client events and the chrome-client events forwarded by
         * configureWebViewClients. The View parameters receive the WebView that raised the event.
         */
        boolean shouldOverrideUrlLoading(View view, String url);

        void onShowCustomView(WebView view, View viewToShow, WebChromeClient.CustomViewCallback callback);
        void onHideCustomView(WebView view);
        boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params);

        void onProgressChanged(View view, int progress);
        void onPageStarted(View view, String url);
        void onPageFinished(View view, String url);
        void onPageCommitVisible(WebView view, String url);
        void onReceivedError(View view, int errorCode, String description, String failingUrl);
        void onConsoleMessage(View view, String message);
        WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest);
    }

    //TODO: Rename this to something appropriate
    public class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Reads the wrapper's current listener on every double tap, so setDoubleTapListener takes
         * effect without rebuilding the detector; returning false reports the tap as unhandled.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (null != mDoubleTapListener) {
                mDoubleTapListener.onDoubleTap(event);
                return true;
            }

            return false;
        }
    }

    /**
     * Created once in the constructor and never replaced; every public method acts on this
     * instance.
     */
    private final WebView mWebView;

    /**
     * Read on each touch event and each double tap; null turns off double-tap detection, and
     * dispose resets it to null.
     */
    @Nullable
    private DoubleTapListener mDoubleTapListener;

    /**
     * Prefix stripped from console source ids in postConsoleMessage; when null, only the part
     * after the last slash is kept.
     */
    @Nullable
    private final String mBasePath;

    public WebViewWrapper(Context context, String basePath) {
        this(context, basePath, false);
    }

    /**
     * Subclasses of either view type are used so touches can also be fed to a gesture detector,
     * which is built in an instance initializer because an anonymous class has no constructor of
     * its own.
     */
    public WebViewWrapper(Context context, String basePath, boolean useNestedScrollWebView) {
        mBasePath = basePath;

        if (useNestedScrollWebView) {
            mWebView = new NestedScrollWebView(context) {

                private GestureDetector mGestureDetector;

                {
                    mGestureDetector = new GestureDetector(context, new DoubleTapGestureListener());
                }

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent motionEvent) {
                    // The detector sees touches only while a listener is set, and
                    // super.onTouchEvent always runs, so scrolling and clicks behave the same with
                    // or without double-tap handling.
                    if (null != mDoubleTapListener) {
                        mGestureDetector.onTouchEvent(motionEvent);
                    }

                    return super.onTouchEvent(motionEvent);
                }
            };
        } else {
            mWebView = new WebView(context) {

                private GestureDetector mGestureDetector;

                {
                    mGestureDetector = new GestureDetector(context, new DoubleTapGestureListener());
                }

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouchEvent(MotionEvent motionEvent) {
                    if (null != mDoubleTapListener) {
                        mGestureDetector.onTouchEvent(motionEvent);
                    }

                    return super.onTouchEvent(motionEvent);
                }
            };
        }

        // JavaScript must be on for both evaluateJavascript and the RichieAndroidJSI bridge; file
        // access lets the view load file URLs.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setHorizontalScrollBarEnabled(false);


        // Dark mode is checked only once, here; a later change of the system setting does not
        // reconfigure this view.
        configureDarkModeSupport(context);

        // Until configureWebViewClients replaces this client, custom views, file choosers and
        // console messages get default WebView handling.
        configureWebChromeClient();
    }

    /**
     * Applies up to three dark-rendering settings, each behind its own feature check so a WebView
     * lacking one skips just that setting; nothing changes when dark mode is off.
     */
    private void configureDarkModeSupport(Context context) {
        if (DarkModeKt.isDarkModeEnabled(context)) {
            // The framework implementation is preferred over the WebView package's; without
            // either, WebSettingsCompat throws UnsupportedOperationException.
            WebSettings webSettings = mWebView.getSettings();
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_ON);
            }

            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                // A page's own dark theme is used where it has one, ahead of darkening by the user
                // agent.
                WebSettingsCompat.setForceDarkStrategy(webSettings, WebSettingsCompat.DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING);
            }

            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, true);
            }
        }
    }

    private void configureWebChromeClient() {
        mWebView.setWebChromeClient(new WebChromeClient() {
            //TODO: Notice that there is no reference to our OWN WebViewClient available
            // so onShowFileChooser callback is not forwarded as expected
        });
    }

    private void postConsoleMessage(View view, String message, int lineNumber, String sourceId, WebViewClient webViewClient) {
        if (TextUtils.isEmpty(sourceId)) {
            sourceId = "UNKNOWN";
        } else {
            try {
                String[] splittedSourceId;
                if (mBasePath != null) {
                    splittedSourceId = sourceId.split(mBasePath + "/");
                } else {
                    splittedSourceId = sourceId.split("/");
                }
                sourceId = splittedSourceId[splittedSourceId.length - 1];
            } catch (Exception e) {
                // Do nothing OK; this is a best effort approach.
            }
        }

        webViewClient.onConsoleMessage(view, "[" + sourceId + ":" + lineNumber + "] " + message);
    }

    //// Public

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    public void addJavascriptInterface(Object target, String name) {
        // Script sees target as a window property with this name; only its methods annotated with
        // @JavascriptInterface are callable from the page.
        mWebView.addJavascriptInterface(target, name);
    }

    @SuppressLint("AddJavascriptInterface")
    public void configureJavascriptInterface(final JavascriptInterface javascriptInterface) {
        // Registered under the fixed name RichieAndroidJSI, so page script calls
        // RichieAndroidJSI.postMessage(...); each three-argument call moves to the main thread and
        // then goes to javascriptInterface.
        mWebView.addJavascriptInterface(new WebViewJavascriptInterface() {
            @Override
            public void messageReceived(String messageName, String messageArgumentsJSON, String messageReference) {
                javascriptInterface.messageReceived(messageName, messageArgumentsJSON, messageReference);
            }
        }, "RichieAndroidJSI");
    }

    /**
     * Replaces the placeholder chrome client set by the constructor; calling this again swaps both
     * clients for new ones that forward to the new webViewClient.
     */
    public void configureWebViewClients(WebViewClient webViewClient) {
        mWebView.setWebViewClient(new android.webkit.WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return webViewClient.shouldOverrideUrlLoading(view, url);
            }

            @SuppressLint("AccessibilityPolicyViolation")
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webViewClient.onPageStarted(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webViewClient.onPageFinished(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                webViewClient.onPageCommitVisible(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null request gets null back, which lets the WebView load it normally, so the
                // caller's handler is never given null.
                if(null == request) { return null; }
                return webViewClient.shouldInterceptRequest(view, request);
            }
        });

        mWebView.setWebChromeClient(
                new WebChromeClient() {

                    @Override
                    public void onShowCustomView(View view, CustomViewCallback callback) {
                        // The framework callback supplies only the custom view, so the wrapper's
                        // own WebView is passed as the first argument.
                        webViewClient.onShowCustomView(mWebView, view, callback);
                    }

                    @Override
                    public void onHideCustomView() {
                        webViewClient.onHideCustomView(mWebView);
                    }

                    @Override
                    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                                     WebChromeClient.FileChooserParams fileChooserParams) {
                        return webViewClient.onShowFileChooser(filePathCallback, fileChooserParams);
                    }

                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        webViewClient.onProgressChanged(view, progress);
                    }

                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        // Returning true marks the message as handled, so only the formatted copy
                        // reaches the caller.
                        postConsoleMessage(mWebView, consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId(), webViewClient);
                        return true;
                    }
                });
    }

    /**
     * Clears the listener and detaches both clients so no further callbacks reach the caller, then
     * stops any load in progress; the WebView is not destroyed and getView still returns it.
     */
    public void dispose() {
        mDoubleTapListener = null;

        mWebView.setWebChromeClient(null);
        mWebView.setWebViewClient(null);
        mWebView.stopLoading();
    }

    public void evaluateJavascript(String script) {
        // Runs script by loading a javascript: URL, which returns no result; use the callback
        // overload when the value is needed.
        mWebView.loadUrl("javascript:" + script);
    }

    /**
     * The result arrives later on the callback as a JSON-encoded string.
     */
    public void evaluateJavascript(String script, ValueCallback<String> callback) { mWebView.evaluateJavascript(script, callback); }

    public WebView getView() {
        return mWebView;
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> extraHeaders) { mWebView.loadUrl(url, extraHeaders);}

    public void refresh() {
        mWebView.reload();
    }

    /**
     * May be called at any time, because touch handling reads the field on each event; passing
     * null stops double-tap detection.
     */
    public void setDoubleTapListener(@Nullable DoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

}
