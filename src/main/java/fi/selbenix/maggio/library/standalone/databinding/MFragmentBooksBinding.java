/*
 * Wraps the m_fragment_books layout in a holder exposing only its LinearLayout root; with no child
 * lookups, any non-null LinearLayout binds.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentBooksBinding implements ViewBinding {
    private final LinearLayout rootView;

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static MFragmentBooksBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    private MFragmentBooksBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    public static MFragmentBooksBinding bind(View rootView) {
        // Null throws with message rootView; a root that is not a LinearLayout throws
        // ClassCastException in the cast.
        if (rootView != null) {
            return new MFragmentBooksBinding((LinearLayout) rootView);
        }
        throw new NullPointerException("rootView");
    }

    public static MFragmentBooksBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the parent only supplies layout params; attaching happens
        // below, and attachToParent true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.m_fragment_books, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
