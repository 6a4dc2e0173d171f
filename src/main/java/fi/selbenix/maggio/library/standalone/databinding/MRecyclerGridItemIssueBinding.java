/*
 * Binds one issue cell of a grid layout: cover image, name, info area, loading and progress views,
 * a selection overlay and an embedded preparing spinner, under a FrameLayout root. inflate always
 * ends in bind, which casts the root first, then looks up seven children by id in a fixed order
 * and hands the spinner's view to MPreparingSpinnerLayoutBinding.bind. The holder is built only
 * when every lookup succeeded, so all its fields are non-null; the first failed lookup becomes the
 * id named in the NullPointerException.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MRecyclerGridItemIssueBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Refers to the same object as the root, so getRoot and this field return one view.
     */
    @NonNull
    public final FrameLayout mCardViewWrapper;

    @NonNull
    public final ImageView mImage;

    @NonNull
    public final RelativeLayout mInfoArea;

    @NonNull
    public final FrameLayout mIssueLoadingProgress;

    @NonNull
    public final TextView mName;

    /**
     * Nested binding rather than a view, reached through its own getRoot; built from the child
     * found under m_preparing_spinner.
     */
    @NonNull
    public final MPreparingSpinnerLayoutBinding mPreparingSpinner;

    @NonNull
    public final ContentLoadingProgressBar mProgress;

    @NonNull
    public final TextView mProgressText;

    @NonNull
    public final LinearLayout mSelectedIssueOverlay;

    /**
     * Takes the root and the card wrapper separately, but bind passes the same FrameLayout for
     * both.
     */
    private MRecyclerGridItemIssueBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout mCardViewWrapper, @NonNull ImageView mImage,
            @NonNull RelativeLayout mInfoArea, @NonNull FrameLayout mIssueLoadingProgress,
            @NonNull TextView mName, @NonNull MPreparingSpinnerLayoutBinding mPreparingSpinner,
            @NonNull ContentLoadingProgressBar mProgress, @NonNull TextView mProgressText,
            @NonNull LinearLayout mSelectedIssueOverlay) {
        this.rootView = rootView;
        this.mCardViewWrapper = mCardViewWrapper;
        this.mImage = mImage;
        this.mInfoArea = mInfoArea;
        this.mIssueLoadingProgress = mIssueLoadingProgress;
        this.mName = mName;
        this.mPreparingSpinner = mPreparingSpinner;
        this.mProgress = mProgress;
        this.mProgressText = mProgressText;
        this.mSelectedIssueOverlay = mSelectedIssueOverlay;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MRecyclerGridItemIssueBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MRecyclerGridItemIssueBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaches by hand below so bind always gets the cell's own root, not the parent, which a
        // true attach flag would return.
        View root = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false);
        // A true flag with a null parent throws at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MRecyclerGridItemIssueBinding bind(@NonNull View rootView) {
        // The card view wrapper is the root view itself.
        FrameLayout mCardViewWrapper = (FrameLayout) rootView;

        // Breaks out with the id of the first missing view.
        int id;
        // The root was cast to FrameLayout before this block, so a wrong root type throws
        // ClassCastException before any missing view is reported.
        missingId: {
            id = R.id.m_image;
            ImageView mImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mImage == null) {
                break missingId;
            }

            id = R.id.m_info_area;
            RelativeLayout mInfoArea = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
            if (mInfoArea == null) {
                break missingId;
            }

            id = R.id.m_issue_loading_progress;
            FrameLayout mIssueLoadingProgress = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mIssueLoadingProgress == null) {
                break missingId;
            }

            id = R.id.m_name;
            TextView mName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mName == null) {
                break missingId;
            }

            // Found as a plain View because its typing is left to the nested binding below.
            id = R.id.m_preparing_spinner;
            View mPreparingSpinner = ViewBindings.findChildViewById(rootView, id);
            if (mPreparingSpinner == null) {
                break missingId;
            }
            // Runs before the remaining lookups, so a spinner root that is not a FrameLayout
            // throws ClassCastException even if m_progress and later views are also missing.
            MPreparingSpinnerLayoutBinding binding_mPreparingSpinner = MPreparingSpinnerLayoutBinding.bind(mPreparingSpinner);

            id = R.id.m_progress;
            ContentLoadingProgressBar mProgress = (ContentLoadingProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (mProgress == null) {
                break missingId;
            }

            id = R.id.m_progress_text;
            TextView mProgressText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mProgressText == null) {
                break missingId;
            }

            id = R.id.m_selected_issue_overlay;
            LinearLayout mSelectedIssueOverlay = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mSelectedIssueOverlay == null) {
                break missingId;
            }

            // mCardViewWrapper fills both the root and the wrapper parameter; e.g. getRoot() ==
            // mCardViewWrapper holds for every instance.
            return new MRecyclerGridItemIssueBinding(mCardViewWrapper, mCardViewWrapper,
                    mImage, mInfoArea, mIssueLoadingProgress, mName, binding_mPreparingSpinner,
                    mProgress, mProgressText, mSelectedIssueOverlay);
        }
        // Only reached by a break; id is the last one assigned, i.e. the lookup that returned
        // null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
