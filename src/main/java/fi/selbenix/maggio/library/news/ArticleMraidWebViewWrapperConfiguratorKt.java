/*
 * Connects an article's MRAID web view wrapper to the article screen by installing one listener.
 * Requests go to the shared URL interceptor, and loading progress, commit and failure drive the
 * holder's progress bar. Links, gallery URLs, custom views, sign-in and swipe events are forwarded
 * to the WebViewListener, named events go to the HTTP event processor, and ad payloads go to the
 * holder's native ad bridge. The listener's onPageCommittedVisible flag controls spinner
 * visibility. The holder's initialUrlLoaded flag controls the one-time return of true from
 * skipOverrideUrlLoading.
 */
package fi.selbenix.maggio.library.news;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.ads.interfaces.MraidAppEvent;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor;

import kotlin.text.StringsKt;

public final class ArticleMraidWebViewWrapperConfiguratorKt {
    /**
     * All parameters are captured by the listener, so the publisher ID passed here is the one
     * reported for every link, gallery check and event from this view.
     */
    public static final void configureArticleMraidWebViewWrapper(final WebViewHolder webViewHolder, final String publisherId, final boolean isArticleLoadedFromLink, final NewsPagerAdapter.WebViewListener webViewListener, final WebViewHttpEventProcessor httpEventProcessor) {
        webViewHolder.getMraidWebViewWrapper().setListener(new MraidWebViewWrapper.Listener() {
            // This starts false and is set true in onPageCommitVisible. No callback here sets it
            // back to false; only the setter can.
            private boolean onPageCommittedVisible;

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                // The interceptor's response is passed back unchanged, whether or not it is null.
                return Provider.INSTANCE.getStatic().getUrlInterceptor().interceptRequest(request);
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public void onProgressChanged(WebView view, int newProgress) {
                if (!this.onPageCommittedVisible) {
                    // The spinner reappears on every progress update until the page is committed
                    // visible.
                    webViewHolder.getProgressBar().setVisibility(View.VISIBLE);
                }
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public void onWebViewLoaded(boolean isMraid) {
                // View.INVISIBLE keeps the spinner's layout space. Marking the initial URL as
                // loaded also ends the one-time skip in skipOverrideUrlLoading.
                webViewHolder.getProgressBar().setVisibility(View.INVISIBLE);
                webViewHolder.setInitialUrlLoaded(true);
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {
                // Unlike a successful load, a failure leaves initialUrlLoaded unchanged.
                webViewHolder.getProgressBar().setVisibility(View.INVISIBLE);
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public void onLinkClicked(String url) {
                // A null URL is dropped without notifying the listener.
                if (url != null) {
                    webViewListener.onLinkClicked(url, publisherId);
                }
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public boolean contentInterceptedByClient(String url) {
                String baseUrl = webViewHolder.getBaseUrl();
                // The gallery check gets the URL relative to the base URL; links get the full URL
                String relativeUrl = url;
                // The prefix match is case-sensitive. For example, base "B" with url "B/gallery/1"
                // gives "/gallery/1", while a URL that doesn't start with the base is passed
                // whole.
                if (baseUrl != null && StringsKt.startsWith(url, baseUrl, false)) {
                    relativeUrl = url.substring(baseUrl.length());
                }
                // When the gallery handler doesn't claim the URL, the full URL goes to the link
                // path. In both cases true is returned, reporting the content as handled.
                if (!webViewListener.photoGalleryUrlIntercepted(relativeUrl, publisherId)) {
                    onLinkClicked(url);
                }
                return true;
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public void onEventReceived(String eventName, String data) {
                httpEventProcessor.processEvent(eventName, data, publisherId);
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                return false;
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public void onConsoleMessage(String message) {
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public boolean skipOverrideUrlLoading(View view, String url) {
                // This returns true only once, and only for an article opened from a link before
                // its initial URL has loaded. For example, the first call returns true and sets
                // the flag, and every later call returns false. Articles not opened from a link
                // always get false.
                if (!isArticleLoadedFromLink || webViewHolder.getInitialUrlLoaded()) {
                    return false;
                }
                webViewHolder.setInitialUrlLoaded(true);
                return true;
            }

            public final boolean getOnPageCommittedVisible() {
                return this.onPageCommittedVisible;
            }

            public final void setOnPageCommittedVisible(boolean onPageCommittedVisible) {
                this.onPageCommittedVisible = onPageCommittedVisible;
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public void onMraidAppEvent(MraidAppEvent event) {
                // Event kinds not matched below are ignored.
                if (event instanceof MraidAppEvent.OpenSignIn) {
                    webViewListener.onOpenSignIn();
                } else if (event instanceof MraidAppEvent.SetSwipingEnabled) {
                    webViewListener.onSetSwipingEnabled(((MraidAppEvent.SetSwipingEnabled) event).isSwipingEnabled());
                } else if (event instanceof MraidAppEvent.InsertNewsArticleAds) {
                    webViewHolder.getNativeAdBridge().insertAds(((MraidAppEvent.InsertNewsArticleAds) event).getPayload());
                } else if (event instanceof MraidAppEvent.PlaceNewsArticleAd) {
                    webViewHolder.getNativeAdBridge().placeAd(((MraidAppEvent.PlaceNewsArticleAd) event).getPayload());
                }
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public void onHideCustomView(WebView view) {
                webViewListener.onHideCustomView(view);
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public void onShowCustomView(WebView view, View customView, WebChromeClient.CustomViewCallback customViewCallback) {
                webViewListener.onShowCustomView(view, customView, customViewCallback);
            }

            @Override // fi.selbenix.ads.MraidWebViewWrapper.Listener
            public void onPageCommitVisible(WebView view, String url) {
                webViewHolder.getProgressBar().setVisibility(View.INVISIBLE);
                // Once set, later progress updates stop re-showing the spinner.
                this.onPageCommittedVisible = true;
            }
        });
    }
}
