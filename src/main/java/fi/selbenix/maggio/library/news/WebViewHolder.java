/*
 * Holds one reusable article web view together with its container, progress bar and MRAID ad
 * wrapper, plus per-use state: the article, base URL, publisher id and an initial-load flag. A
 * native ad bridge wraps the ad wrapper and carries the share link URL. prepareForReuse blanks the
 * page and replaces the bridge, so ads and share link from the previous article do not carry over.
 * The article, base URL and publisher id are left as they are. Any login state change reloads the
 * current page.
 */
package fi.selbenix.maggio.library.news;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.maggio.library.login.LoginStateProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WebViewHolder implements LoginStateProvider.Listener {
    public static final int $stable = 8;
    @Nullable
    private NewsArticleFeedArticle article;

    @Nullable
    private String baseUrl;

    @NotNull
    private final ViewGroup containerView;

    @NotNull
    private final MraidWebViewWrapper mraidWebViewWrapper;

    /**
     * Replaced on every prepareForReuse, so a reference taken from getNativeAdBridge belongs only
     * to the current use.
     */
    @NotNull
    private NativeAdWebViewBridge nativeAdBridge;

    @NotNull
    private final ProgressBar progressBar;

    @NotNull
    private String publisherId;

    @NotNull
    private final WebView webView;
    /**
     * Changed only through the setter, and reset to false by prepareForReuse.
     */
    private boolean initialUrlLoaded;

    public WebViewHolder(@NotNull WebView webView, @NotNull ViewGroup containerView, @NotNull MraidWebViewWrapper mraidWebViewWrapper, @NotNull ProgressBar progressBar, @NotNull String publisherId) {
        this.webView = webView;
        this.containerView = containerView;
        this.mraidWebViewWrapper = mraidWebViewWrapper;
        this.progressBar = progressBar;
        this.publisherId = publisherId;
        this.nativeAdBridge = new NativeAdWebViewBridge(mraidWebViewWrapper);
    }

    @Nullable
    public final NewsArticleFeedArticle getArticle() {
        return this.article;
    }

    @Nullable
    public final String getBaseUrl() {
        return this.baseUrl;
    }

    @NotNull
    public final ViewGroup getContainerView() {
        return this.containerView;
    }

    public final boolean getInitialUrlLoaded() {
        return this.initialUrlLoaded;
    }

    @NotNull
    public final MraidWebViewWrapper getMraidWebViewWrapper() {
        return this.mraidWebViewWrapper;
    }

    @NotNull
    public final NativeAdWebViewBridge getNativeAdBridge() {
        return this.nativeAdBridge;
    }

    @NotNull
    public final ProgressBar getProgressBar() {
        return this.progressBar;
    }

    @NotNull
    public final String getPublisherId() {
        return this.publisherId;
    }

    /**
     * Read from the current bridge, so a value set before prepareForReuse stays with the discarded
     * bridge.
     */
    @Nullable
    public final String getShareLinkUrl() {
        return this.nativeAdBridge.getShareLinkUrl();
    }

    @NotNull
    public final WebView getWebView() {
        return this.webView;
    }

    @Override
    public void onUserLoggedInStatusChanged(@NotNull LoginStateProvider.LoginState loginState) {
        // Reloads on any change of login state, whatever the new state is.
        this.webView.reload();
    }

    public final void prepareForReuse() {
        // The bar is hidden but still takes layout space.
        this.progressBar.setVisibility(View.INVISIBLE);
        // Stopping first ends the old page's load before the blank page replaces it, so earlier
        // content is not shown when the holder is reused.
        this.webView.stopLoading();
        this.webView.loadUrl("about:blank");
        this.initialUrlLoaded = false;
        // Ads must be removed before the bridge is replaced, because the old bridge is no longer
        // reachable afterwards.
        this.nativeAdBridge.removeAds();
        this.nativeAdBridge = new NativeAdWebViewBridge(this.mraidWebViewWrapper);
    }

    public final void setArticle(@Nullable NewsArticleFeedArticle article) {
        this.article = article;
    }

    public final void setBaseUrl(@Nullable String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public final void setInitialUrlLoaded(boolean initialUrlLoaded) {
        this.initialUrlLoaded = initialUrlLoaded;
    }

    public final void setPublisherId(@NotNull String publisherId) {
        this.publisherId = publisherId;
    }

    public final void setShareLinkUrl(@Nullable String shareLinkUrl) {
        this.nativeAdBridge.setShareLinkUrl(shareLinkUrl);
    }
}
