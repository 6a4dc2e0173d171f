/*
 * Wraps the m_preparing_spinner_layout, whose binding holds just its FrameLayout root and no child
 * views. bind does no id lookups, so it cannot fail on a missing view, only on a null or
 * non-FrameLayout root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

public final class MPreparingSpinnerLayoutBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    private MPreparingSpinnerLayoutBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MPreparingSpinnerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MPreparingSpinnerLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is forced to false here and done by hand below, so the returned binding always
        // wraps the inflated root.
        View root = inflater.inflate(R.layout.m_preparing_spinner_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MPreparingSpinnerLayoutBinding bind(@NonNull View rootView) {
        // Explicit check despite the annotation, so a null from a caller fails here with the
        // message "rootView" instead of later.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the view passed in is not a FrameLayout; other bindings
        // that embed this layout rely on this call.
        return new MPreparingSpinnerLayoutBinding((FrameLayout) rootView);
    }
}
