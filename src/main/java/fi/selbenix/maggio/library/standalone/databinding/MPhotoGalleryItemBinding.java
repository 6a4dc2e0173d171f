/*
 * Binds the m_photo_gallery_item layout to a ZoomImageView photo, a caption TextView and the
 * FrameLayout that holds the caption, under a RelativeLayout root. Both inflate overloads end in
 * bind, which looks up the three children by id in turn and builds the holder only once all are
 * present; the first lookup that fails decides which id the thrown NullPointerException names.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.news.photogallery.ZoomImageView;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

/**
 * Holds direct references to one gallery item's views, so callers skip repeated id lookups.
 */
public final class MPhotoGalleryItemBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ZoomImageView mGalleryPhoto;

    @NonNull
    public final TextView mGalleryPhotoCaption;

    @NonNull
    public final FrameLayout mGalleryPhotoCaptionContainer;

    private MPhotoGalleryItemBinding(@NonNull RelativeLayout rootView,
            @NonNull ZoomImageView mGalleryPhoto, @NonNull TextView mGalleryPhotoCaption,
            @NonNull FrameLayout mGalleryPhotoCaptionContainer) {
        this.rootView = rootView;
        this.mGalleryPhoto = mGalleryPhoto;
        this.mGalleryPhotoCaption = mGalleryPhotoCaption;
        this.mGalleryPhotoCaptionContainer = mGalleryPhotoCaptionContainer;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MPhotoGalleryItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent, when given, is used here only for layout params; attaching happens
        // separately so that bind receives the item root itself.
        View root = inflater.inflate(R.layout.m_photo_gallery_item, parent, false);
        // A null parent together with true fails at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MPhotoGalleryItemBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view.
        int id;
        // The lookups run photo, caption, caption container; with the photo missing, the error
        // names m_gallery_photo even if the later views are missing too.
        missingId: {
            id = R.id.m_gallery_photo;
            ZoomImageView mGalleryPhoto = (ZoomImageView) ViewBindings.findChildViewById(rootView, id);
            if (mGalleryPhoto == null) {
                break missingId;
            }

            id = R.id.m_gallery_photo_caption;
            TextView mGalleryPhotoCaption = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mGalleryPhotoCaption == null) {
                break missingId;
            }

            id = R.id.m_gallery_photo_caption_container;
            FrameLayout mGalleryPhotoCaptionContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mGalleryPhotoCaptionContainer == null) {
                break missingId;
            }

            // All three children exist at this point; only the root cast to RelativeLayout can
            // still fail.
            return new MPhotoGalleryItemBinding((RelativeLayout) rootView, mGalleryPhoto,
                    mGalleryPhotoCaption, mGalleryPhotoCaptionContainer);
        }
        // Runs only after a break, with id set to the lookup that returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
