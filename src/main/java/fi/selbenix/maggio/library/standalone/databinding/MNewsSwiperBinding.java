/*
 * Inflates or binds the m_news_swiper layout and holds its FrameLayout root plus seven required
 * child views in final fields. These are an app bar, an article content container, a link-loading
 * indicator, a swiper view container, a ToolbarScrollIndicator, an overlay container and a top bar
 * container. Both inflate overloads end in bind. bind looks up each id in a fixed order and
 * throws, naming the first one that is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator;

public final class MNewsSwiperBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final AppBarLayout appbar;

    @NonNull
    public final RelativeLayout articleContentContainer;

    /**
     * The field name keeps the camel-case id loadContentFromLinkIndicator unchanged, unlike the
     * other fields, which come from underscore ids.
     */
    @NonNull
    public final FrameLayout loadContentFromLinkIndicator;

    @NonNull
    public final FrameLayout mArticlesSwiperviewContainer;

    /**
     * Typed to the app's ToolbarScrollIndicator, so the view under this id must be that class or a
     * subclass.
     */
    @NonNull
    public final ToolbarScrollIndicator mArticlesToolbarScrollindicator;

    @NonNull
    public final FrameLayout mOverlayContainer;

    @NonNull
    public final FrameLayout mTopBarContainer;

    private MNewsSwiperBinding(@NonNull FrameLayout rootView, @NonNull AppBarLayout appbar,
            @NonNull RelativeLayout articleContentContainer,
            @NonNull FrameLayout loadContentFromLinkIndicator,
            @NonNull FrameLayout mArticlesSwiperviewContainer,
            @NonNull ToolbarScrollIndicator mArticlesToolbarScrollindicator,
            @NonNull FrameLayout mOverlayContainer, @NonNull FrameLayout mTopBarContainer) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.articleContentContainer = articleContentContainer;
        this.loadContentFromLinkIndicator = loadContentFromLinkIndicator;
        this.mArticlesSwiperviewContainer = mArticlesSwiperviewContainer;
        this.mArticlesToolbarScrollindicator = mArticlesToolbarScrollindicator;
        this.mOverlayContainer = mOverlayContainer;
        this.mTopBarContainer = mTopBarContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MNewsSwiperBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent and leaves the root detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MNewsSwiperBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only provides layout params. Attaching is done by hand so the returned root
        // is this layout's own, not the parent.
        View root = inflater.inflate(R.layout.m_news_swiper, parent, false);
        // Calling with true and a null parent fails at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MNewsSwiperBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        // The order here decides which id is reported: with article_content_container and
        // m_overlay_container both absent, the message names article_content_container.
        missingId: {
            id = R.id.appbar;
            AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.article_content_container;
            RelativeLayout articleContentContainer = ViewBindings.findChildViewById(rootView, id);
            if (articleContentContainer == null) {
                break missingId;
            }

            // This id is camel case in the resources, unlike the underscore ids around it.
            id = R.id.loadContentFromLinkIndicator;
            FrameLayout loadContentFromLinkIndicator = ViewBindings.findChildViewById(rootView, id);
            if (loadContentFromLinkIndicator == null) {
                break missingId;
            }

            id = R.id.m_articles_swiperview_container;
            FrameLayout mArticlesSwiperviewContainer = ViewBindings.findChildViewById(rootView, id);
            if (mArticlesSwiperviewContainer == null) {
                break missingId;
            }

            id = R.id.m_articles_toolbar_scrollindicator;
            ToolbarScrollIndicator mArticlesToolbarScrollindicator =
                ViewBindings.findChildViewById(rootView, id);
            if (mArticlesToolbarScrollindicator == null) {
                break missingId;
            }

            id = R.id.m_overlay_container;
            FrameLayout mOverlayContainer = ViewBindings.findChildViewById(rootView, id);
            if (mOverlayContainer == null) {
                break missingId;
            }

            id = R.id.m_top_bar_container;
            FrameLayout mTopBarContainer = ViewBindings.findChildViewById(rootView, id);
            if (mTopBarContainer == null) {
                break missingId;
            }

            // The cast needs a FrameLayout root and throws ClassCastException for any other root
            // type.
            return new MNewsSwiperBinding((FrameLayout) rootView, appbar, articleContentContainer,
                    loadContentFromLinkIndicator, mArticlesSwiperviewContainer,
                    mArticlesToolbarScrollindicator, mOverlayContainer, mTopBarContainer);
        }
        // id holds the last assigned, failed lookup, and getResourceName gives the
        // package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
