/*
 * Inflates or binds the m_local_news_toolbar layout, whose RelativeLayout root is also exposed as
 * mArticlesTopBarContainer, and looks up the edit button and title by id. The same bind is also
 * called by MLocalN3kContainerBinding on the toolbar included there.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MLocalNewsToolbarBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * The same object as rootView, because the container is the layout root.
     */
    @NonNull
    public final RelativeLayout mArticlesTopBarContainer;

    @NonNull
    public final Button mLocalNewsEditButton;

    @NonNull
    public final TextView mLocalNewsTitle;

    private MLocalNewsToolbarBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout mArticlesTopBarContainer,
            @NonNull Button mLocalNewsEditButton, @NonNull TextView mLocalNewsTitle) {
        this.rootView = rootView;
        this.mArticlesTopBarContainer = mArticlesTopBarContainer;
        this.mLocalNewsEditButton = mLocalNewsEditButton;
        this.mLocalNewsTitle = mLocalNewsTitle;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MLocalNewsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
        // Leaves the root detached, with no parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MLocalNewsToolbarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params. Attaching happens below, so bind sees this
        // layout's root.
        View root = inflater.inflate(R.layout.m_local_news_toolbar, parent, false);
        // A true flag requires a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MLocalNewsToolbarBinding bind(@NonNull View rootView) {
        // Any missing view breaks out to the error below with its id.
        int id;
        missingId: {
            // The container is the root itself, so it is cast and not searched for. This runs
            // before any id is set, so a root of another type throws ClassCastException and never
            // produces the missing-view message.
            RelativeLayout mArticlesTopBarContainer = (RelativeLayout) rootView;

            // Of the two lookups, a missing edit button is reported before a missing title.
            id = R.id.m_local_news_edit_button;
            Button mLocalNewsEditButton = ViewBindings.findChildViewById(rootView, id);
            if (mLocalNewsEditButton == null) {
                break missingId;
            }

            id = R.id.m_local_news_title;
            TextView mLocalNewsTitle = ViewBindings.findChildViewById(rootView, id);
            if (mLocalNewsTitle == null) {
                break missingId;
            }

            return new MLocalNewsToolbarBinding((RelativeLayout) rootView,
                    mArticlesTopBarContainer, mLocalNewsEditButton, mLocalNewsTitle);
        }
        // Every break happens after id is assigned, so id names the view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
