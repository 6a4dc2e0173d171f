/*
 * Turns the m_fragment_editions_product layout into a typed holder for a TextView, a
 * SwipeRefreshLayout, a ProgressBar and a RecyclerView. inflate builds the view tree and passes it
 * to bind, which looks up the four children in a fixed order. Only when every one is found does it
 * build the holder around the FrameLayout root. The first missing child ends the lookup with a
 * NullPointerException naming its resource.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentEditionsProductBinding implements ViewBinding {
    public final TextView mEmpty;
    public final SwipeRefreshLayout mIssuesRefreshContainer;
    public final ProgressBar mLoading;
    public final RecyclerView mRecyclerView;
    private final FrameLayout rootView;

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static MFragmentEditionsProductBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    private MFragmentEditionsProductBinding(FrameLayout rootView, TextView mEmpty, SwipeRefreshLayout mIssuesRefreshContainer, ProgressBar mLoading, RecyclerView mRecyclerView) {
        this.rootView = rootView;
        this.mEmpty = mEmpty;
        this.mIssuesRefreshContainer = mIssuesRefreshContainer;
        this.mLoading = mLoading;
        this.mRecyclerView = mRecyclerView;
    }

    public static MFragmentEditionsProductBinding bind(View rootView) {
        // id always holds the view looked up last, so the error names the missing one
        int id = R.id.m_empty;
        // A view with this id but another class throws ClassCastException here, not the
        // missing-view error below; the same holds for each cast that follows.
        TextView mEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (mEmpty != null) {
            id = R.id.m_issues_refresh_container;
            SwipeRefreshLayout mIssuesRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
            if (mIssuesRefreshContainer != null) {
                id = R.id.m_loading;
                ProgressBar mLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                if (mLoading != null) {
                    id = R.id.m_recycler_view;
                    RecyclerView mRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                    if (mRecyclerView != null) {
                        return new MFragmentEditionsProductBinding((FrameLayout) rootView, mEmpty, mIssuesRefreshContainer, mLoading, mRecyclerView);
                    }
                }
            }
        }
        // Example: if m_loading is missing, the two views already found are dropped, id still
        // holds R.id.m_loading, and m_recycler_view is never looked up.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static MFragmentEditionsProductBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent, which inflate(inflater) passes as null, only supplies layout params;
        // attaching happens below, and attachToParent true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.m_fragment_editions_product, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
