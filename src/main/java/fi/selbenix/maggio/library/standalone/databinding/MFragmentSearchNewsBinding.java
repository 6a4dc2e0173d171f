/*
 * Turns the m_fragment_search_news layout into a typed holder for a NestedScrollView, a
 * TouchInterceptorFrameLayout, a SwipeRefreshLayout, a Button, an appcompat SearchView and a
 * LinearLayout. inflate creates the tree and passes it to bind, which resolves the six children
 * one by one in a fixed order. The holder around the LinearLayout root is built only when all six
 * resolve; otherwise bind throws a NullPointerException naming the first id it could not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSearchNewsBinding implements ViewBinding {
    public final NestedScrollView mN3kContentScrollView;
    public final TouchInterceptorFrameLayout mN3kContentView;
    public final SwipeRefreshLayout mNewsListRefreshContainer;
    public final Button mSearchCloseButton;
    public final SearchView mSearchNewsSearchView;
    public final LinearLayout mSearchToolbar;
    private final LinearLayout rootView;

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static MFragmentSearchNewsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    private MFragmentSearchNewsBinding(LinearLayout rootView, NestedScrollView mN3kContentScrollView, TouchInterceptorFrameLayout mN3kContentView, SwipeRefreshLayout mNewsListRefreshContainer, Button mSearchCloseButton, SearchView mSearchNewsSearchView, LinearLayout mSearchToolbar) {
        this.rootView = rootView;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
        this.mSearchCloseButton = mSearchCloseButton;
        this.mSearchNewsSearchView = mSearchNewsSearchView;
        this.mSearchToolbar = mSearchToolbar;
    }

    public static MFragmentSearchNewsBinding bind(View rootView) {
        // id always holds the view looked up last, so the error names the missing one
        int id = R.id.m_n3k_content_scroll_view;
        // Each cast assumes the class the layout uses for that id; a view of another class throws
        // ClassCastException, not the error at the end.
        NestedScrollView mN3kContentScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
        if (mN3kContentScrollView != null) {
            id = R.id.m_n3k_content_view;
            TouchInterceptorFrameLayout mN3kContentView = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mN3kContentView != null) {
                id = R.id.m_news_list_refresh_container;
                SwipeRefreshLayout mNewsListRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
                if (mNewsListRefreshContainer != null) {
                    id = R.id.m_search_close_button;
                    Button mSearchCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
                    if (mSearchCloseButton != null) {
                        id = R.id.m_search_news_search_view;
                        // The field type is the androidx appcompat SearchView, so the layout must
                        // use that class or a subclass, not android.widget.SearchView, or this
                        // cast fails.
                        SearchView searchView = (SearchView) ViewBindings.findChildViewById(rootView, id);
                        if (searchView != null) {
                            id = R.id.m_search_toolbar;
                            LinearLayout mSearchToolbar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (mSearchToolbar != null) {
                                // All six were found; the root is cast, not looked up, so it must
                                // be a LinearLayout.
                                return new MFragmentSearchNewsBinding((LinearLayout) rootView, mN3kContentScrollView, mN3kContentView, mNewsListRefreshContainer, mSearchCloseButton, searchView, mSearchToolbar);
                            }
                        }
                    }
                }
            }
        }
        // Example: with everything but m_search_toolbar present, id holds R.id.m_search_toolbar
        // and the message names that resource; the five found views are discarded.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static MFragmentSearchNewsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent, null when reached through inflate(inflater), only supplies layout params
        // here; attaching happens below, and attachToParent true with a null parent fails at
        // addView.
        View root = inflater.inflate(R.layout.m_fragment_search_news, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
