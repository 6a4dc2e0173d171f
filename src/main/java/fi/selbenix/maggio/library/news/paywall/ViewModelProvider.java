/*
 * Maps a news article's paywall access state to a view model that picks the paywall UI: none, a
 * meter strip, a meter overlay, an overlay, or a full paywall screen. With no paywall configured,
 * viewModel returns a NONE model at once. Otherwise it asks the paywall for the article's access
 * state asynchronously and maps the resulting Single through viewModelFromAccessState. That method
 * chooses the state from the access-state subtype, two meter config flags and whether the asset
 * pack has the paywall overlay HTML file. It then fills in the button text, the strip text and the
 * HTML files.
 */
package fi.selbenix.maggio.library.news.paywall;

import android.content.res.Resources;

import kotlin.NoWhenBranchMatchedException;

import fi.selbenix.maggio.library.news.NewsArticleFeedArticle;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.paywall.NewsArticleAccessSource;
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.rxjava.Single;

import kotlin.jvm.functions.Function1;

public final class ViewModelProvider {
    public static final int $stable = 8;
    /**
     * May be null, in which case viewModel only ever returns the NONE model.
     */
    private final NewsPaywall paywall;
    private final AssetPackHtmlProvider paywallHtmlProvider;
    private final Resources resources;

    public ViewModelProvider(NewsPaywall paywall, AssetPackHtmlProvider paywallHtmlProvider, Resources resources) {
        this.paywall = paywall;
        this.paywallHtmlProvider = paywallHtmlProvider;
        this.resources = resources;
    }

    public final Single<ViewModel> viewModel(NewsArticleFeedArticle article) {
        final NewsPaywall newsPaywall = this.paywall;
        if (newsPaywall == null) {
            // Zero is passed as the remaining count because there is no meter to ask.
            return Single.just(new ViewModel(ViewModel.State.NONE, null, null, null, null, null, 0));
        }
        Single<NewsArticleAccessState> accessStateForArticle = newsPaywall.accessStateForArticle(article);
        // The conversion runs only when the Single emits, and it uses the paywall captured above
        // rather than re-reading the field.
        final Function1<NewsArticleAccessState, ViewModel> function1 = new Function1<NewsArticleAccessState, ViewModel>() {
            @Override
            public final ViewModel invoke(NewsArticleAccessState it) {
                ViewModel viewModelFromAccessState;
                viewModelFromAccessState = ViewModelProvider.this.viewModelFromAccessState(it, newsPaywall);
                return viewModelFromAccessState;
            }
        };
        // The Kotlin function is wrapped in a lambda to fit the map operator's parameter type; p0
        // is the emitted NewsArticleAccessState.
        Single map = accessStateForArticle.map(p0 -> viewModel$lambda$0(function1, p0));
        return map;
    }

    private static final Object viewModel$lambda$0(Function1 function1, Object p0) {
        return function1.invoke(p0);
    }

    private final ViewModel viewModelFromAccessState(NewsArticleAccessState accessState, NewsPaywall paywall) {
        String string;
        String str2;
        String str3;
        String str4;
        // The paywall's own button title takes precedence; the string resource is used only when
        // it is null.
        String getAccessText = paywall.getGetAccessText();
        if (getAccessText == null) {
            String string2 = this.resources.getString(R.string.ui_paymeter_get_access_button_title);
            string = string2;
        } else {
            string = getAccessText;
        }
        // When this flag is set, each branch below that shows the meter passes null instead of the
        // remaining-articles text.
        boolean hideMeterStrip = paywall.getMeter().getMeterConfig().getHideMeterStrip();
        if (accessState instanceof NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) {
            if (hideMeterStrip) {
                str4 = null;
            } else {
                str4 = paywall.getRemainingFreeArticlesStateText();
            }
            return new ViewModel(ViewModel.State.METER_OVERLAY, str4, string, AssetPackHtmlFile.MeteredArticleOverlay.INSTANCE, null, null, paywall.getNumberOfRemainingFreeArticles());
        }
        // Needs-entitlements and full-meter states share this branch. Only a full meter combined
        // with showFullPaywallWhenAllArticlesUsed jumps straight to the full paywall screen.
        if (accessState instanceof NewsArticleAccessState.MeteredPaywallNeedsEntitlements ? true : accessState instanceof NewsArticleAccessState.MeteredPaywallFull) {
            boolean showFullPaywallWhenAllArticlesUsed = paywall.getMeter().getMeterConfig().getShowFullPaywallWhenAllArticlesUsed();
            boolean z = accessState instanceof NewsArticleAccessState.MeteredPaywallFull;
            if (showFullPaywallWhenAllArticlesUsed && z) {
                return new ViewModel(ViewModel.State.PAYWALL, null, null, null, AssetPackHtmlFile.PaywallScreen.INSTANCE, null, paywall.getNumberOfRemainingFreeArticles());
            }
            ViewModel.State state = null;
            // The overlay state is chosen only if the asset pack has the overlay HTML; otherwise
            // the code falls back to PAYWALL. For example, needs-entitlements with no overlay file
            // gives PAYWALL with PaywallScreen in the fifth argument.
            if (this.paywallHtmlProvider.file(AssetPackHtmlFile.PaywallOverlay.INSTANCE) != null) {
                state = ViewModel.State.PAYWALL_OVERLAY;
            }
            if (state == null) {
                state = ViewModel.State.PAYWALL;
            }
            ViewModel.State state2 = state;
            if (hideMeterStrip) {
                str3 = null;
            } else {
                str3 = paywall.getRemainingFreeArticlesStateText();
            }
            // PaywallScreen fills the fifth argument only for the PAYWALL fallback, while
            // PaywallOverlay is passed in the sixth in both cases.
            return new ViewModel(state2, str3, string, AssetPackHtmlFile.PaywallScreen.INSTANCE, state2 == ViewModel.State.PAYWALL ? AssetPackHtmlFile.PaywallScreen.INSTANCE : null, AssetPackHtmlFile.PaywallOverlay.INSTANCE, paywall.getNumberOfRemainingFreeArticles());
        }
        if (accessState instanceof NewsArticleAccessState.HasAccess) {
            NewsArticleAccessState.HasAccess hasAccess = (NewsArticleAccessState.HasAccess) accessState;
            // Access to everything, entitlement access or free access needs no paywall UI; any
            // other access source still shows the meter strip.
            boolean z2 = hasAccess.getSource() instanceof NewsArticleAccessSource.AccessToEverything;
            boolean z3 = hasAccess.getSource() instanceof NewsArticleAccessSource.Entitlements;
            boolean z4 = hasAccess.getSource() instanceof NewsArticleAccessSource.Free;
            if (z2 || z3 || z4) {
                return new ViewModel(ViewModel.State.NONE, null, null, null, null, null, paywall.getNumberOfRemainingFreeArticles());
            }
            if (hideMeterStrip) {
                str2 = null;
            } else {
                str2 = paywall.getRemainingFreeArticlesStateText();
            }
            return new ViewModel(ViewModel.State.METER_STRIP, str2, string, null, null, null, paywall.getNumberOfRemainingFreeArticles());
        }
        // An unknown state shows no paywall UI rather than blocking the article.
        if (accessState instanceof NewsArticleAccessState.Unknown) {
            return new ViewModel(ViewModel.State.NONE, null, null, null, null, null, paywall.getNumberOfRemainingFreeArticles());
        }
        if (accessState instanceof NewsArticleAccessState.NoAccess) {
            // Unlike the metered branch, a missing overlay file falls back to NONE here instead of
            // PAYWALL.
            ViewModel.State state3 = null;
            if (this.paywallHtmlProvider.file(AssetPackHtmlFile.PaywallOverlay.INSTANCE) != null) {
                state3 = ViewModel.State.PAYWALL_OVERLAY;
            }
            if (state3 == null) {
                state3 = ViewModel.State.NONE;
            }
            return new ViewModel(state3, null, null, null, null, AssetPackHtmlFile.PaywallOverlay.INSTANCE, paywall.getNumberOfRemainingFreeArticles());
        }
        if (accessState instanceof NewsArticleAccessState.NeedsPremiumAccess) {
            return new ViewModel(ViewModel.State.PAYWALL, null, null, null, AssetPackHtmlFile.PaywallScreen.INSTANCE, null, paywall.getNumberOfRemainingFreeArticles());
        }
        if (accessState instanceof NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay) {
            return new ViewModel(ViewModel.State.PAYWALL_OVERLAY, null, null, null, null, AssetPackHtmlFile.PaywallOverlay.INSTANCE, paywall.getNumberOfRemainingFreeArticles());
        }
        throw new NoWhenBranchMatchedException();
    }
}
