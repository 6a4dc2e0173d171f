/*
 * Binds a settings row built around an action button with a progress area, with a LinearLayout
 * root. bind resolves four required children: the button, a TextView held as cancelButton, the
 * progress bar and its container. It throws a NullPointerException naming the first one that is
 * absent. Both inflate overloads feed the freshly inflated root into bind, so a layout missing any
 * of these ids fails immediately.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class SettingsItemButtonBinding {
    private final LinearLayout rootView;

    public final Button button;

    public final TextView cancelButton;

    public final ProgressBar progressBar;

    public final LinearLayout progressContainer;

    private SettingsItemButtonBinding(LinearLayout rootView, Button button,
            TextView cancelButton, ProgressBar progressBar,
            LinearLayout progressContainer) {
        this.rootView = rootView;
        this.button = button;
        this.cancelButton = cancelButton;
        this.progressBar = progressBar;
        this.progressContainer = progressContainer;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static SettingsItemButtonBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SettingsItemButtonBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // attachToParent is passed as false so that inflate returns the row itself rather than
        // parent; parent is used only for layout params.
        View root = inflater.inflate(R.layout.settings_item_button, parent, false);
        // Attaching to a null parent would throw, so callers passing true must supply one.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SettingsItemButtonBinding bind(View rootView) {
        int id;
        // Lookups run in field order and stop at the first null; for example, with progress_bar
        // absent, id is R.id.progress_bar when the block exits and progress_container is never
        // searched.
        missingId: {
            id = R.id.button;
            Button button = (Button) ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = R.id.cancel_button;
            TextView cancelButton = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.progress_bar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.progress_container;
            LinearLayout progressContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (progressContainer == null) {
                break missingId;
            }

            // Requires a LinearLayout root; any other root type throws ClassCastException.
            return new SettingsItemButtonBinding((LinearLayout) rootView, button, cancelButton,
                    progressBar, progressContainer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Root as a plain View.
    public View getRoot_2() {
        return getRoot();
    }
}
