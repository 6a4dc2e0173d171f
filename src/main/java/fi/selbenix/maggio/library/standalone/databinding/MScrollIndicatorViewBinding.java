/*
 * Binds the m_scroll_indicator_view layout to two plain Views, the indicator and its background,
 * and to its RelativeLayout root, which doubles as the top scroll bar field. inflate ends in bind;
 * bind finds both children by id, casts the root only after that, and builds the holder with the
 * root passed twice.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MScrollIndicatorViewBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Typed as View, so only View methods are available without a cast.
     */
    @NonNull
    public final View mScrollIndicator;

    @NonNull
    public final View mScrollIndicatorBackground;

    /**
     * Same object as the root; changing the layout's root type would change this field's type too.
     */
    @NonNull
    public final RelativeLayout mTopScrollBar;

    private MScrollIndicatorViewBinding(@NonNull RelativeLayout rootView,
            @NonNull View mScrollIndicator, @NonNull View mScrollIndicatorBackground,
            @NonNull RelativeLayout mTopScrollBar) {
        this.rootView = rootView;
        this.mScrollIndicator = mScrollIndicator;
        this.mScrollIndicatorBackground = mScrollIndicatorBackground;
        this.mTopScrollBar = mTopScrollBar;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is separate from inflating so bind receives the scroll bar root itself.
        View root = inflater.inflate(R.layout.m_scroll_indicator_view, parent, false);
        // Needs a non-null parent when true, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MScrollIndicatorViewBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // Indicator first, then background; if the indicator is missing, the background is never
        // looked up and the message names m_scroll_indicator.
        missingId: {
            id = R.id.m_scroll_indicator;
            View mScrollIndicator = ViewBindings.findChildViewById(rootView, id);
            if (mScrollIndicator == null) {
                break missingId;
            }

            id = R.id.m_scroll_indicator_background;
            View mScrollIndicatorBackground = ViewBindings.findChildViewById(rootView, id);
            if (mScrollIndicatorBackground == null) {
                break missingId;
            }

            // Cast comes after both lookups, so a missing child is reported before a wrong root
            // type would throw ClassCastException.
            RelativeLayout mTopScrollBar = (RelativeLayout) rootView;

            // mTopScrollBar goes in as both root and field, so getRoot() and mTopScrollBar are one
            // object.
            return new MScrollIndicatorViewBinding(mTopScrollBar, mScrollIndicator,
                    mScrollIndicatorBackground, mTopScrollBar);
        }
        // Only reached when a lookup broke out; the resource name of id goes into the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
