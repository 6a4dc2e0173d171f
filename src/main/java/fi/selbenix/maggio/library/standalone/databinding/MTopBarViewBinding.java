/*
 * Binds the m_top_bar_view layout to a FrameLayout content container and an embedded tabbar, under
 * a LinearLayout root. inflate ends in bind, which finds the container, then the tabbar view, and
 * hands that view to MButtonsTabbarContentBinding.bind. The outer holder is built only after both
 * lookups and the nested bind return; any exception the nested bind throws propagates out of this
 * bind unchanged.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MTopBarViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout mContentContainer;

    /**
     * Nested binding instead of a view; its root is the child found under m_tabbar_content.
     */
    @NonNull
    public final MButtonsTabbarContentBinding mTabbarContent;

    private MTopBarViewBinding(@NonNull LinearLayout rootView,
            @NonNull FrameLayout mContentContainer,
            @NonNull MButtonsTabbarContentBinding mTabbarContent) {
        this.rootView = rootView;
        this.mContentContainer = mContentContainer;
        this.mTabbarContent = mTabbarContent;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MTopBarViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MTopBarViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating unattached keeps the returned root as this layout's LinearLayout, which bind
        // expects.
        View root = inflater.inflate(R.layout.m_top_bar_view, parent, false);
        // Attaching with true requires a non-null parent, or addView throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MTopBarViewBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // Container is looked up first; if it is missing, the tabbar is never searched and the
        // message names m_content_container.
        missingId: {
            id = R.id.m_content_container;
            FrameLayout mContentContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mContentContainer == null) {
                break missingId;
            }

            id = R.id.m_tabbar_content;
            // Kept as a plain View because the nested binding does its own typing.
            View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
            if (mTabbarContent == null) {
                break missingId;
            }
            // Runs only when the tabbar view exists; a failure inside it is not caught here, so it
            // surfaces instead of the missing-view message below.
            MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

            // Root cast to LinearLayout happens last, after both children and the nested binding
            // are ready.
            return new MTopBarViewBinding((LinearLayout) rootView, mContentContainer,
                    binding_mTabbarContent);
        }
        // Reached only through a break, with id naming the first lookup that returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
