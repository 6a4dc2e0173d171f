/*
 * Binds the m_tab_entry layout to its title label TextView under a LinearLayout root. inflate
 * always ends in bind, which finds the label by id and builds the holder only if it exists,
 * otherwise throwing with the label's resource name.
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

public final class MTabEntryBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView mTabEntryTitleLabel;

    private MTabEntryBinding(@NonNull LinearLayout rootView,
            @NonNull TextView mTabEntryTitleLabel) {
        this.rootView = rootView;
        this.mTabEntryTitleLabel = mTabEntryTitleLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Not attached during inflation so bind gets the entry's own LinearLayout rather than the
        // parent.
        View root = inflater.inflate(R.layout.m_tab_entry, parent, false);
        // A null parent with true throws at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MTabEntryBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // Single lookup: a break always means the title label is missing.
        missingId: {
            id = R.id.m_tab_entry_title_label;
            TextView mTabEntryTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mTabEntryTitleLabel == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the layout root is not a LinearLayout.
            return new MTabEntryBinding((LinearLayout) rootView, mTabEntryTitleLabel);
        }
        // id still holds the failed lookup, so the message names m_tab_entry_title_label.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
