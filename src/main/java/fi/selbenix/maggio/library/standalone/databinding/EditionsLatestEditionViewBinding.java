/*
 * Binds the editions_latest_edition_view layout. inflate builds the tree and bind collects a cover
 * image, title and description texts, a download/read button, a loading frame, an optional
 * divider, and a nested spinner layout wrapped in its own binding class. bind checks the required
 * children in a fixed order and throws a NullPointerException naming the first missing id. Only
 * the divider may be absent, and its field is then null. The root must be a LinearLayout.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class EditionsLatestEditionViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Null when the inflated layout has no view with the divider id; callers must check it before
   * use.
   */
  @Nullable
  public final View divider;

  @NonNull
  public final FrameLayout issueLoadingProgress;

  /**
   * Wraps the included spinner layout rather than the raw view, so its children are reached
   * through this nested binding.
   */
  @NonNull
  public final MPreparingSpinnerLayoutBinding issuePreparingSpinner;

  @NonNull
  public final ImageView latestEditionCover;

  @NonNull
  public final TextView latestEditionDescription;

  @NonNull
  public final Button latestEditionDownloadReadButton;

  @NonNull
  public final TextView latestEditionTitle;

  private EditionsLatestEditionViewBinding(@NonNull LinearLayout rootView, @Nullable View divider,
      @NonNull FrameLayout issueLoadingProgress,
      @NonNull MPreparingSpinnerLayoutBinding issuePreparingSpinner,
      @NonNull ImageView latestEditionCover, @NonNull TextView latestEditionDescription,
      @NonNull Button latestEditionDownloadReadButton, @NonNull TextView latestEditionTitle) {
    this.rootView = rootView;
    this.divider = divider;
    this.issueLoadingProgress = issueLoadingProgress;
    this.issuePreparingSpinner = issuePreparingSpinner;
    this.latestEditionCover = latestEditionCover;
    this.latestEditionDescription = latestEditionDescription;
    this.latestEditionDownloadReadButton = latestEditionDownloadReadButton;
    this.latestEditionTitle = latestEditionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditionsLatestEditionViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditionsLatestEditionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false here so inflate returns the layout root instead of parent.
    // When attaching is requested, parent must not be null.
    View root = inflater.inflate(R.layout.editions_latest_edition_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditionsLatestEditionViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Looked up without setting id, so a missing divider never reaches the exception below and
      // simply stays null.
      View divider = ViewBindings.findChildViewById(rootView, R.id.divider);

      id = R.id.issue_loading_progress;
      FrameLayout issueLoadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (issueLoadingProgress == null) {
        break missingId;
      }

      // The id assignment inside the argument keeps id current before the null check, so the error
      // message names the spinner if it is absent.
      View issuePreparingSpinner = ViewBindings.findChildViewById(rootView, id = R.id.issue_preparing_spinner);
      if (issuePreparingSpinner == null) {
        break missingId;
      }
      // Built only after the null check, so the nested bind never receives null.
      MPreparingSpinnerLayoutBinding binding_issuePreparingSpinner = MPreparingSpinnerLayoutBinding.bind(issuePreparingSpinner);

      id = R.id.latest_edition_cover;
      ImageView latestEditionCover = ViewBindings.findChildViewById(rootView, id);
      if (latestEditionCover == null) {
        break missingId;
      }

      id = R.id.latest_edition_description;
      TextView latestEditionDescription = ViewBindings.findChildViewById(rootView, id);
      if (latestEditionDescription == null) {
        break missingId;
      }

      id = R.id.latest_edition_download_read_button;
      Button latestEditionDownloadReadButton = ViewBindings.findChildViewById(rootView, id);
      if (latestEditionDownloadReadButton == null) {
        break missingId;
      }

      id = R.id.latest_edition_title;
      TextView latestEditionTitle = ViewBindings.findChildViewById(rootView, id);
      if (latestEditionTitle == null) {
        break missingId;
      }

      return new EditionsLatestEditionViewBinding((LinearLayout) rootView, divider,
          issueLoadingProgress, binding_issuePreparingSpinner, latestEditionCover,
          latestEditionDescription, latestEditionDownloadReadButton, latestEditionTitle);
    }
    // Reached only through a break, so id always holds the id of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
