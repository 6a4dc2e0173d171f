/*
 * Binds a settings toggle row: a title, a description and a MultiToggle control inside a
 * FrameLayout root. Inflation and binding are separate, so an existing root can be bound directly
 * through bind, while inflate creates the row first and then delegates. bind checks the
 * description, title and toggle in that order. It throws a NullPointerException carrying the
 * resource name of the first one not found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.MultiToggle;

import androidx.viewbinding.ViewBindings;

public final class SettingsItemToggleBinding {
    private final FrameLayout rootView;

    public final TextView settingsItemToggleDescription;

    public final TextView settingsItemToggleTitle;

    public final MultiToggle settingsItemToggleToggle;

    private SettingsItemToggleBinding(FrameLayout rootView,
            TextView settingsItemToggleDescription,
            TextView settingsItemToggleTitle,
            MultiToggle settingsItemToggleToggle) {
        this.rootView = rootView;
        this.settingsItemToggleDescription = settingsItemToggleDescription;
        this.settingsItemToggleTitle = settingsItemToggleTitle;
        this.settingsItemToggleToggle = settingsItemToggleToggle;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static SettingsItemToggleBinding inflate(LayoutInflater inflater) {
        // Inflates detached; the caller must add getRoot() to a container itself.
        return inflate(inflater, null, false);
    }

    public static SettingsItemToggleBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the returned view as the row root, so bind searches the right tree
        // even when parent is given.
        View root = inflater.inflate(R.layout.settings_item_toggle, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SettingsItemToggleBinding bind(View rootView) {
        int id;
        // Setting id before each lookup lets the shared throw after the block name the failing
        // view; if only the toggle is missing, id is R.id.settings_item_toggle_toggle at the
        // break.
        missingId: {
            id = R.id.settings_item_toggle_description;
            TextView settingsItemToggleDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (settingsItemToggleDescription == null) {
                break missingId;
            }

            id = R.id.settings_item_toggle_title;
            TextView settingsItemToggleTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (settingsItemToggleTitle == null) {
                break missingId;
            }

            id = R.id.settings_item_toggle_toggle;
            // The view found under this id must be a MultiToggle, or the cast throws
            // ClassCastException.
            MultiToggle settingsItemToggleToggle = (MultiToggle) ViewBindings.findChildViewById(rootView, id);
            if (settingsItemToggleToggle == null) {
                break missingId;
            }

            return new SettingsItemToggleBinding((FrameLayout) rootView,
                    settingsItemToggleDescription, settingsItemToggleTitle, settingsItemToggleToggle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Root as a plain View.
    public View getRoot_2() {
        return getRoot();
    }
}
