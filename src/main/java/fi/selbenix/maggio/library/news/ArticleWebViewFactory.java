/*
 * Builds the views for one article page. An MRAID wrapper's WebView is configured from the
 * factory's zoom and text-size options and fills a tagged FrameLayout. A centred, hidden
 * light-grey spinner sits on top, and everything is returned in a WebViewHolder. The global
 * key-value store and native request queue are fetched once in the constructor and shared by every
 * wrapper this factory creates.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.editions.reader.EditionsReader;
import fi.selbenix.googleads.GoogleAdViewProviderKt;
import fi.selbenix.maggio.library.Dependencies;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.R;

public final class ArticleWebViewFactory {
    public static final int $stable = 8;
    private final boolean allowWebViewUserZoom;
    private final Context context;
    private final KeyValueStore globalKeyValueStore;
    private final boolean ignoreSystemTextSize;
    private final IUrlDownloadQueue nativeRequestQueue;

    /**
     * Provider.INSTANCE.getStatic() is called here, so it has to be usable at the time this
     * factory is constructed.
     */
    public ArticleWebViewFactory(Context context, boolean allowWebViewUserZoom, boolean ignoreSystemTextSize) {
        this.context = context;
        this.allowWebViewUserZoom = allowWebViewUserZoom;
        this.ignoreSystemTextSize = ignoreSystemTextSize;
        KeyValueStore globalKeyValueStore = EditionsReader.getGlobalKeyValueStore(context);
        this.globalKeyValueStore = globalKeyValueStore;
        this.nativeRequestQueue = Provider.INSTANCE.getStatic().getNativeRequestQueue();
    }

    public final WebViewHolder createWebViewWrapper(String publisherId) {
        // Each call creates a new wrapper and WebView, and nothing is reused between calls.
        MraidWebViewWrapper wrapper = new MraidWebViewWrapper(this.context, this.globalKeyValueStore, this.nativeRequestQueue, true);
        WebView webView = wrapper.getWebView();
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        // One flag governs both pinch zoom and the built-in zoom controls. The on-screen zoom
        // buttons stay hidden either way.
        webView.getSettings().setSupportZoom(this.allowWebViewUserZoom);
        webView.getSettings().setBuiltInZoomControls(this.allowWebViewUserZoom);
        webView.getSettings().setDisplayZoomControls(false);
        if (this.ignoreSystemTextSize) {
            // Pinning text zoom to 100 stops the system font-size setting from scaling article
            // text. When the option is off, the WebView's own default is kept.
            webView.getSettings().setTextZoom(100);
        }
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout viewContainer = new FrameLayout(this.context);
        // NewsPagerAdapter recycles only containers with this tag.
        viewContainer.setTag(R.id.news_article_holder);
        viewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The web view is added before the progress bar, so the bar draws above it.
        viewContainer.addView(webView);
        ProgressBar progressBar = new ProgressBar(this.context);
        // 40 dp is converted to pixels for this context and used as both width and height.
        int defaultSize = (int) Helpers.convertDpToPixels(this.context, 40.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(defaultSize, defaultSize);
        params.gravity = Gravity.CENTER;
        progressBar.getIndeterminateDrawable().setTint(Color.LTGRAY);
        // The bar starts hidden; the listener set up in configureArticleMraidWebViewWrapper shows
        // it while loading.
        progressBar.setVisibility(View.INVISIBLE);
        viewContainer.addView(progressBar, params);
        if (Dependencies.INSTANCE.getHasGoogleAds()) {
            GoogleAdViewProviderKt.registerWebViewForGoogleAds(webView);
        }
        return new WebViewHolder(webView, viewContainer, wrapper, progressBar, publisherId);
    }
}
