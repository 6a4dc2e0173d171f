/*
 * Binds the header of the springboard editorial products list, a FrameLayout holding one required
 * title TextView. inflate creates the layout and delegates to bind. bind needs only a single
 * lookup, so it throws right where the lookup fails.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class SpringboardEditorialProductsHeaderBinding {
    private final FrameLayout rootView;

    public final TextView title;

    private SpringboardEditorialProductsHeaderBinding(FrameLayout rootView,
            TextView title) {
        this.rootView = rootView;
        this.title = title;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static SpringboardEditorialProductsHeaderBinding inflate(
            LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static SpringboardEditorialProductsHeaderBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.springboard_editorial_products_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SpringboardEditorialProductsHeaderBinding bind(View rootView) {
        int id = R.id.title;
        // Searches the root's descendants for R.id.title; null means the layout lacks that view.
        TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (title == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The root must be a FrameLayout; any other type throws ClassCastException at this cast.
        return new SpringboardEditorialProductsHeaderBinding((FrameLayout) rootView, title);
    }

    // Root as a plain View.
    public View getRoot_2() {
        return getRoot();
    }
}
