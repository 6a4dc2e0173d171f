/*
 * Turns the m_fragment_edition_opener layout into a typed holder for a TextView, a nested cover
 * binding and a ProgressBar. inflate builds the view tree and passes it to bind, and bind can also
 * wrap a tree the caller already has. bind looks the three children up in a fixed order and builds
 * the holder only when all are present; otherwise it throws a NullPointerException naming the
 * first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentEditionOpenerBinding implements ViewBinding {
    public final TextView editionOpenerCloseButton;
    /**
     * Held as a nested binding built from the cover view by MRecyclerGridItemIssueBinding.bind,
     * not as the raw view.
     */
    public final MRecyclerGridItemIssueBinding editionOpenerCover;
    public final ProgressBar editionOpenerSpinner;
    private final FrameLayout rootView;

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static MFragmentEditionOpenerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    private MFragmentEditionOpenerBinding(FrameLayout rootView, TextView editionOpenerCloseButton, MRecyclerGridItemIssueBinding editionOpenerCover, ProgressBar editionOpenerSpinner) {
        this.rootView = rootView;
        this.editionOpenerCloseButton = editionOpenerCloseButton;
        this.editionOpenerCover = editionOpenerCover;
        this.editionOpenerSpinner = editionOpenerSpinner;
    }

    public static MFragmentEditionOpenerBinding bind(View rootView) {
        // id always holds the view looked up last, so the error names the missing one
        int id = R.id.edition_opener_close_button;
        TextView editionOpenerCloseButton = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (editionOpenerCloseButton != null) {
            id = R.id.edition_opener_cover;
            View editionOpenerCoverView = ViewBindings.findChildViewById(rootView, id);
            if (editionOpenerCoverView != null) {
                MRecyclerGridItemIssueBinding editionOpenerCover = MRecyclerGridItemIssueBinding.bind(editionOpenerCoverView);
                id = R.id.edition_opener_spinner;
                ProgressBar editionOpenerSpinner = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                if (editionOpenerSpinner != null) {
                    // Reached only when all three lookups succeeded; a root that is not a
                    // FrameLayout throws ClassCastException here.
                    return new MFragmentEditionOpenerBinding((FrameLayout) rootView, editionOpenerCloseButton, editionOpenerCover, editionOpenerSpinner);
                }
            }
        }
        // Example: with the close button and cover present but no spinner, id is
        // R.id.edition_opener_spinner, so the message ends with a name of the form
        // package:id/edition_opener_spinner.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public static MFragmentEditionOpenerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the parent only supplies layout params; attaching happens
        // below, and attachToParent true with a null parent fails at addView.
        View root = inflater.inflate(R.layout.m_fragment_edition_opener, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
