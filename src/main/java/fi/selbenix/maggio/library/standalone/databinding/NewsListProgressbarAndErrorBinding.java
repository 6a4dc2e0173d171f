/*
 * Binds the news list's loading indicator and load-failure text, both required children of a
 * RelativeLayout root. inflate creates the layout and passes it to bind. bind looks up the failure
 * TextView first and then the ProgressBar, and throws a NullPointerException with the resource
 * name of whichever is missing first.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class NewsListProgressbarAndErrorBinding {
    private final RelativeLayout rootView;

    public final TextView mNewsLoadingFailed;

    public final ProgressBar mNewsProgressbar;

    private NewsListProgressbarAndErrorBinding(RelativeLayout rootView,
            TextView mNewsLoadingFailed, ProgressBar mNewsProgressbar) {
        this.rootView = rootView;
        this.mNewsLoadingFailed = mNewsLoadingFailed;
        this.mNewsProgressbar = mNewsProgressbar;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static NewsListProgressbarAndErrorBinding inflate(LayoutInflater inflater) {
        // With no parent, the view is neither attached nor given parent-derived layout params.
        return inflate(inflater, null, false);
    }

    public static NewsListProgressbarAndErrorBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.news_list_progressbar_and_error, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static NewsListProgressbarAndErrorBinding bind(View rootView) {
        int id;
        // id is reassigned before every lookup, so when a check breaks out, the code after the
        // block reports exactly the view that failed.
        missingId: {
            id = R.id.m_news_loading_failed;
            TextView mNewsLoadingFailed = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mNewsLoadingFailed == null) {
                break missingId;
            }

            id = R.id.m_news_progressbar;
            ProgressBar mNewsProgressbar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (mNewsProgressbar == null) {
                break missingId;
            }

            // A root that is not a RelativeLayout throws ClassCastException at this cast.
            return new NewsListProgressbarAndErrorBinding((RelativeLayout) rootView,
                    mNewsLoadingFailed, mNewsProgressbar);
        }
        // Reached only by break; getResourceName converts the numeric id into a readable name for
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Root as a plain View.
    public View getRoot_2() {
        return getRoot();
    }
}
