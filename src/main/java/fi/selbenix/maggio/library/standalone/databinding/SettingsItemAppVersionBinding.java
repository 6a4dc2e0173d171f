/*
 * Wraps a layout whose root is itself the single TextView showing the app version, so no child
 * lookup is needed. inflate builds the layout and hands it to bind, which only checks for null and
 * casts the root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

public final class SettingsItemAppVersionBinding {
    private final TextView rootView;

    public final TextView appVersionTextView;

    private SettingsItemAppVersionBinding(TextView rootView,
            TextView appVersionTextView) {
        this.rootView = rootView;
        this.appVersionTextView = appVersionTextView;
    }

    public TextView getRoot() {
        return rootView;
    }

    public static SettingsItemAppVersionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SettingsItemAppVersionBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.settings_item_app_version, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SettingsItemAppVersionBinding bind(View rootView) {
        // Casting null would succeed and yield a binding holding nulls, so null is rejected
        // explicitly with a message naming the argument.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a TextView throws ClassCastException here; the same object then fills
        // both rootView and appVersionTextView.
        TextView appVersionTextView = (TextView) rootView;
        return new SettingsItemAppVersionBinding(appVersionTextView, appVersionTextView);
    }

    // Root as a plain View.
    public View getRoot_2() {
        return getRoot();
    }
}
