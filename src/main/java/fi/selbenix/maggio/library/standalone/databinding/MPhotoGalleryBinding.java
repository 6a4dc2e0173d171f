/*
 * Binds the m_photo_gallery layout to typed fields: a close button, a count indicator text, a
 * toolbar and a CustomViewPager, all under a RelativeLayout root. Callers either use inflate,
 * which always ends in bind, or pass an already inflated view straight to bind. bind looks up each
 * child by id in a fixed order and builds the holder only when all four were found, so every
 * public field of a constructed instance is non-null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;

import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, because the constructor is private, so a holder never exists with
 * a missing view.
 */
public final class MPhotoGalleryBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final Button mPhotoGalleryCloseButton;

    @NonNull
    public final TextView mPhotoGalleryCountIndicator;

    @NonNull
    public final Toolbar mPhotoGalleryToolbar;

    @NonNull
    public final CustomViewPager mPhotoGalleryViewPager;

    private MPhotoGalleryBinding(@NonNull RelativeLayout rootView,
            @NonNull Button mPhotoGalleryCloseButton, @NonNull TextView mPhotoGalleryCountIndicator,
            @NonNull Toolbar mPhotoGalleryToolbar, @NonNull CustomViewPager mPhotoGalleryViewPager) {
        this.rootView = rootView;
        this.mPhotoGalleryCloseButton = mPhotoGalleryCloseButton;
        this.mPhotoGalleryCountIndicator = mPhotoGalleryCountIndicator;
        this.mPhotoGalleryToolbar = mPhotoGalleryToolbar;
        this.mPhotoGalleryViewPager = mPhotoGalleryViewPager;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MPhotoGalleryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach forced to false so that a given parent only supplies layout params;
        // attaching is done by hand below, so bind gets the layout's own root rather than the
        // parent.
        View root = inflater.inflate(R.layout.m_photo_gallery, parent, false);
        // Passing true here needs a non-null parent, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MPhotoGalleryBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // Each failed lookup breaks out past the constructor while id still holds the id that
        // failed; e.g. if the close button is found but the count indicator is not, id stays
        // m_photo_gallery_count_indicator and the message names that resource.
        missingId: {
            id = R.id.m_photo_gallery_close_button;
            Button mPhotoGalleryCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (mPhotoGalleryCloseButton == null) {
                break missingId;
            }

            id = R.id.m_photo_gallery_count_indicator;
            TextView mPhotoGalleryCountIndicator = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mPhotoGalleryCountIndicator == null) {
                break missingId;
            }

            id = R.id.m_photo_gallery_toolbar;
            Toolbar mPhotoGalleryToolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (mPhotoGalleryToolbar == null) {
                break missingId;
            }

            id = R.id.m_photo_gallery_view_pager;
            CustomViewPager mPhotoGalleryViewPager = (CustomViewPager) ViewBindings.findChildViewById(rootView, id);
            if (mPhotoGalleryViewPager == null) {
                break missingId;
            }

            // The root cast is reached only after all four lookups succeed, and it throws
            // ClassCastException if the root is not a RelativeLayout.
            return new MPhotoGalleryBinding((RelativeLayout) rootView, mPhotoGalleryCloseButton,
                    mPhotoGalleryCountIndicator, mPhotoGalleryToolbar, mPhotoGalleryViewPager);
        }
        // Turns the int id into its full resource name so the exception message says which view is
        // missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
