/*
 * Turns the m_fragment_settings_page layout into a typed holder for a FrameLayout, a Button, a
 * RecyclerView and a LinearLayout toolbar around a LinearLayout root. inflate creates the tree and
 * passes it to bind, and bind can also wrap a tree the caller already holds. bind resolves the
 * four children in a fixed order and builds the holder only when all are found; otherwise it
 * throws a NullPointerException naming the first missing one.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSettingsPageBinding implements ViewBinding {
    public final FrameLayout settingsBusyView;
    public final Button settingsCloseButton;
    public final RecyclerView settingsRecyclerView;
    public final LinearLayout settingsToolbar;
    private final LinearLayout rootView;

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static MFragmentSettingsPageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    private MFragmentSettingsPageBinding(LinearLayout rootView, FrameLayout settingsBusyView, Button settingsCloseButton, RecyclerView settingsRecyclerView, LinearLayout settingsToolbar) {
        this.rootView = rootView;
        this.settingsBusyView = settingsBusyView;
        this.settingsCloseButton = settingsCloseButton;
        this.settingsRecyclerView = settingsRecyclerView;
        this.settingsToolbar = settingsToolbar;
    }

    public static MFragmentSettingsPageBinding bind(View rootView) {
        // id always holds the view looked up last, so the error names the missing one
        int id = R.id.settings_busy_view;
        // A view with this id but another class throws ClassCastException here, not the
        // missing-view error; the same holds for each later cast.
        FrameLayout settingsBusyView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (settingsBusyView != null) {
            id = R.id.settings_close_button;
            Button settingsCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (settingsCloseButton != null) {
                id = R.id.settings_recycler_view;
                RecyclerView settingsRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                if (settingsRecyclerView != null) {
                    id = R.id.settings_toolbar;
                    LinearLayout settingsToolbar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (settingsToolbar != null) {
                        // The root is cast, not looked up, so it must be a LinearLayout.
                        return new MFragmentSettingsPageBinding((LinearLayout) rootView, settingsBusyView, settingsCloseButton, settingsRecyclerView, settingsToolbar);
                    }
                }
            }
        }
        // Example: if settings_toolbar is the only child missing, id holds R.id.settings_toolbar
        // and the message names that resource.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static MFragmentSettingsPageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the parent only supplies layout params; attaching happens
        // below.
        View root = inflater.inflate(R.layout.m_fragment_settings_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
