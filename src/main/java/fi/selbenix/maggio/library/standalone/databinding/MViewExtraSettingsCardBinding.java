/*
 * Holds typed references to the four required views of the extra settings card layout, which has a
 * FrameLayout root. Both inflate overloads end in bind. bind looks up each view by resource id and
 * throws a NullPointerException naming the first one it cannot find. Callers then reach the
 * containers, title and description through the public fields without further lookups.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MViewExtraSettingsCardBinding {
    private final FrameLayout rootView;

    public final LinearLayout extraSettingsButtonContainer;

    public final TextView extraSettingsTitle;

    public final LinearLayout mExtraSettingsCardViewContainer;

    public final TextView settingsItemGroupDescription;

    private MViewExtraSettingsCardBinding(FrameLayout rootView,
            LinearLayout extraSettingsButtonContainer,
            TextView extraSettingsTitle, LinearLayout mExtraSettingsCardViewContainer,
            TextView settingsItemGroupDescription) {
        this.rootView = rootView;
        this.extraSettingsButtonContainer = extraSettingsButtonContainer;
        this.extraSettingsTitle = extraSettingsTitle;
        this.mExtraSettingsCardViewContainer = mExtraSettingsCardViewContainer;
        this.settingsItemGroupDescription = settingsItemGroupDescription;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static MViewExtraSettingsCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MViewExtraSettingsCardBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false makes inflate return the layout root itself, which
        // bind needs, while parent still supplies layout params; attaching is done by hand below.
        View root = inflater.inflate(R.layout.m_view_extra_settings_card, parent, false);
        // parent must be non-null when attachToParent is true, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MViewExtraSettingsCardBinding bind(View rootView) {
        int id;
        // Each step sets id before its lookup, so a break leaves id naming the missing view;
        // lookups run in this order, so if both the title and the description are absent, only
        // R.id.extra_settings_title is reported.
        missingId: {
            id = R.id.extra_settings_button_container;
            LinearLayout extraSettingsButtonContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (extraSettingsButtonContainer == null) {
                break missingId;
            }

            id = R.id.extra_settings_title;
            TextView extraSettingsTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (extraSettingsTitle == null) {
                break missingId;
            }

            id = R.id.m_extra_settings_card_view_container;
            LinearLayout mExtraSettingsCardViewContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mExtraSettingsCardViewContainer == null) {
                break missingId;
            }

            id = R.id.settings_item_group_description;
            TextView settingsItemGroupDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (settingsItemGroupDescription == null) {
                break missingId;
            }

            // The cast requires a FrameLayout root; any other root type fails with
            // ClassCastException here.
            return new MViewExtraSettingsCardBinding((FrameLayout) rootView,
                    extraSettingsButtonContainer, extraSettingsTitle, mExtraSettingsCardViewContainer,
                    settingsItemGroupDescription);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Root as a plain View.
    public View getRoot_2() {
        return getRoot();
    }
}
