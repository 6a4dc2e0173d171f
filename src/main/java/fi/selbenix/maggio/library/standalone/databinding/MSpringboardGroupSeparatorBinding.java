/*
 * Binds the m_springboard_group_separator layout to its single separator TextView under a
 * LinearLayout root. inflate produces the view tree and ends in bind, which does one id lookup and
 * either returns the holder or throws naming the missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MSpringboardGroupSeparatorBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * The only child this binding exposes; non-null whenever an instance exists.
     */
    @NonNull
    public final TextView mGroupSeparatorText;

    private MSpringboardGroupSeparatorBinding(@NonNull LinearLayout rootView,
            @NonNull TextView mGroupSeparatorText) {
        this.rootView = rootView;
        this.mGroupSeparatorText = mGroupSeparatorText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MSpringboardGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MSpringboardGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Parent is used only for layout params here; the manual addView below keeps the returned
        // root as the separator's own layout.
        View root = inflater.inflate(R.layout.m_springboard_group_separator, parent, false);
        // true with a null parent throws at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MSpringboardGroupSeparatorBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // With one lookup, a break always leaves id as m_group_separator_text.
        missingId: {
            id = R.id.m_group_separator_text;
            TextView mGroupSeparatorText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mGroupSeparatorText == null) {
                break missingId;
            }

            // ClassCastException here if the root is not a LinearLayout, after the text view was
            // found.
            return new MSpringboardGroupSeparatorBinding((LinearLayout) rootView,
                    mGroupSeparatorText);
        }
        // Resolves the int id to its resource name for the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
