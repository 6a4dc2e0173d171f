/*
 * Inflates or binds the m_local_n3k_container layout and gathers its LinearLayout root, four
 * required child views and a nested MLocalNewsToolbarBinding into final fields. Both inflate
 * overloads end in bind. bind first finds the view under local_news_toolbar and binds it through
 * MLocalNewsToolbarBinding.bind. The news content, scroll, touch-intercepting frame and refresh
 * views are then looked up by id in a fixed order.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

public final class MLocalN3kContainerBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Holds a binding, not a view, so the toolbar's edit button and title are reached through it.
     */
    @NonNull
    public final MLocalNewsToolbarBinding localNewsToolbar;

    @NonNull
    public final FrameLayout mLocalNewsContent;

    @NonNull
    public final NestedScrollView mN3kContentScrollView;

    @NonNull
    public final TouchInterceptorFrameLayout mN3kContentView;

    @NonNull
    public final SwipeRefreshLayout mNewsListRefreshContainer;

    private MLocalN3kContainerBinding(@NonNull LinearLayout rootView,
            @NonNull MLocalNewsToolbarBinding localNewsToolbar,
            @NonNull FrameLayout mLocalNewsContent,
            @NonNull NestedScrollView mN3kContentScrollView,
            @NonNull TouchInterceptorFrameLayout mN3kContentView,
            @NonNull SwipeRefreshLayout mNewsListRefreshContainer) {
        this.rootView = rootView;
        this.localNewsToolbar = localNewsToolbar;
        this.mLocalNewsContent = mLocalNewsContent;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MLocalN3kContainerBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attaching, so the caller places getRoot() itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MLocalN3kContainerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only feeds layout params. It is attached below, so bind receives the layout's
        // own root.
        View root = inflater.inflate(R.layout.m_local_n3k_container, parent, false);
        // Needs a non-null parent when the flag is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MLocalN3kContainerBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        // Lookups stop at the first id that is absent. If local_news_toolbar is missing, the
        // message names it even when later ids are missing too.
        missingId: {
            id = R.id.local_news_toolbar;
            View localNewsToolbar = ViewBindings.findChildViewById(rootView, id);
            if (localNewsToolbar == null) {
                break missingId;
            }
            // MLocalNewsToolbarBinding.bind casts the found view to RelativeLayout and needs
            // m_local_news_edit_button and m_local_news_title inside it. Its own
            // NullPointerException or ClassCastException leaves this method before the remaining
            // ids are checked.
            MLocalNewsToolbarBinding binding_localNewsToolbar = MLocalNewsToolbarBinding.bind(localNewsToolbar);

            id = R.id.m_local_news_content;
            FrameLayout mLocalNewsContent = ViewBindings.findChildViewById(rootView, id);
            if (mLocalNewsContent == null) {
                break missingId;
            }

            id = R.id.m_n3k_content_scroll_view;
            NestedScrollView mN3kContentScrollView = ViewBindings.findChildViewById(rootView, id);
            if (mN3kContentScrollView == null) {
                break missingId;
            }

            id = R.id.m_n3k_content_view;
            // Typed to the app's TouchInterceptorFrameLayout, so the view under this id must be
            // that class or a subclass.
            TouchInterceptorFrameLayout mN3kContentView =
                ViewBindings.findChildViewById(rootView, id);
            if (mN3kContentView == null) {
                break missingId;
            }

            id = R.id.m_news_list_refresh_container;
            SwipeRefreshLayout mNewsListRefreshContainer =
                ViewBindings.findChildViewById(rootView, id);
            if (mNewsListRefreshContainer == null) {
                break missingId;
            }

            // The cast requires a LinearLayout root and throws ClassCastException otherwise.
            return new MLocalN3kContainerBinding((LinearLayout) rootView, binding_localNewsToolbar,
                    mLocalNewsContent, mN3kContentScrollView, mN3kContentView,
                    mNewsListRefreshContainer);
        }
        // id still names the failed lookup for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
