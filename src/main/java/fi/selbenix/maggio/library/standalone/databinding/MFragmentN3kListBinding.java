/*
 * Turns the m_fragment_n3k_list layout into a typed holder for six views: three
 * TouchInterceptorFrameLayout containers, a NestedScrollView, a SwipeRefreshLayout and a plain
 * FrameLayout. inflate creates the tree under an optional parent and passes it to bind, which
 * resolves the six children one after another in a fixed order. The holder is built only after all
 * six resolve; otherwise bind throws a NullPointerException naming the first child it could not
 * find. The fields are final and set once, so a holder keeps pointing at the same views for its
 * whole life.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentN3kListBinding implements ViewBinding {
    /**
     * Like the other two TouchInterceptorFrameLayout fields, the view with this id must be of that
     * class or a subclass, or its cast in bind throws ClassCastException.
     */
    public final TouchInterceptorFrameLayout mAlternateViewContainer;
    public final NestedScrollView mN3kContentScrollView;
    public final TouchInterceptorFrameLayout mN3kContentView;
    public final SwipeRefreshLayout mNewsListRefreshContainer;
    public final TouchInterceptorFrameLayout mStickyContentView;
    public final FrameLayout mStickyViewContainer;
    private final FrameLayout rootView;

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static MFragmentN3kListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    private MFragmentN3kListBinding(FrameLayout rootView, TouchInterceptorFrameLayout mAlternateViewContainer, NestedScrollView mN3kContentScrollView, TouchInterceptorFrameLayout mN3kContentView, SwipeRefreshLayout mNewsListRefreshContainer, TouchInterceptorFrameLayout mStickyContentView, FrameLayout mStickyViewContainer) {
        this.rootView = rootView;
        this.mAlternateViewContainer = mAlternateViewContainer;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
        this.mStickyContentView = mStickyContentView;
        this.mStickyViewContainer = mStickyViewContainer;
    }

    public static MFragmentN3kListBinding bind(View rootView) {
        // id always holds the view looked up last, so the error names the missing one
        int id = R.id.m_alternate_view_container;
        // Lookups run in field order, which decides which id a layout missing several children
        // reports: the earliest missing one.
        TouchInterceptorFrameLayout mAlternateViewContainer = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (mAlternateViewContainer != null) {
            id = R.id.m_n3k_content_scroll_view;
            NestedScrollView mN3kContentScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (mN3kContentScrollView != null) {
                id = R.id.m_n3k_content_view;
                TouchInterceptorFrameLayout mN3kContentView = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
                if (mN3kContentView != null) {
                    id = R.id.m_news_list_refresh_container;
                    SwipeRefreshLayout mNewsListRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
                    if (mNewsListRefreshContainer != null) {
                        id = R.id.m_sticky_content_view;
                        TouchInterceptorFrameLayout mStickyContentView = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
                        if (mStickyContentView != null) {
                            id = R.id.m_sticky_view_container;
                            FrameLayout mStickyViewContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                            if (mStickyViewContainer != null) {
                                // All six were found; the root itself is not looked up, only cast,
                                // so it must be a FrameLayout.
                                return new MFragmentN3kListBinding((FrameLayout) rootView, mAlternateViewContainer, mN3kContentScrollView, mN3kContentView, mNewsListRefreshContainer, mStickyContentView, mStickyViewContainer);
                            }
                        }
                    }
                }
            }
        }
        // Example: with the first four found but m_sticky_content_view absent, id holds
        // R.id.m_sticky_content_view, the four found views are discarded, and
        // m_sticky_view_container is never checked.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static MFragmentN3kListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the parent only supplies layout params; attachToParent true
        // with a null parent fails at addView.
        View root = inflater.inflate(R.layout.m_fragment_n3k_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
