/*
 * Binds the fragment_latest_editions layout, whose root is a SwipeRefreshLayoutScrollViewWrapper
 * that also serves as mIssuesRefreshContainer. Below it are a NestedScrollView, a loading
 * ProgressBar and three sections (main, secondary and secondary-date). Each section has a
 * FrameLayout and a LatestEditionsView, and the two secondary ones also have a title TextView.
 * bind resolves the ten children in a fixed order, casting the root rather than looking it up, and
 * throws a NullPointerException naming the first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsView;
import fi.selbenix.maggio.library.ui.view.SwipeRefreshLayoutScrollViewWrapper;

public final class FragmentLatestEditionsBinding implements ViewBinding {
  /**
   * Same object as mIssuesRefreshContainer; getRoot returns it with its concrete wrapper type.
   */
  @NonNull
  private final SwipeRefreshLayoutScrollViewWrapper rootView;

  /**
   * Points at the root view itself, not a child.
   */
  @NonNull
  public final SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer;

  @NonNull
  public final NestedScrollView mLatestIssuesScrollView;

  @NonNull
  public final ProgressBar mLoading;

  @NonNull
  public final FrameLayout mainIssuesCardView;

  /**
   * The view found at main_issues_view must be a LatestEditionsView or subclass, or the assignment
   * in bind fails with ClassCastException.
   */
  @NonNull
  public final LatestEditionsView mainIssuesView;

  @NonNull
  public final FrameLayout secondaryDateIssuesCardView;

  @NonNull
  public final TextView secondaryDateIssuesTitle;

  @NonNull
  public final LatestEditionsView secondaryDateIssuesView;

  @NonNull
  public final FrameLayout secondaryIssuesCardView;

  @NonNull
  public final TextView secondaryIssuesTitle;

  @NonNull
  public final LatestEditionsView secondaryIssuesView;

  private FragmentLatestEditionsBinding(
      @NonNull SwipeRefreshLayoutScrollViewWrapper rootView,
      @NonNull SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer,
      @NonNull NestedScrollView mLatestIssuesScrollView, @NonNull ProgressBar mLoading,
      @NonNull FrameLayout mainIssuesCardView, @NonNull LatestEditionsView mainIssuesView,
      @NonNull FrameLayout secondaryDateIssuesCardView,
      @NonNull TextView secondaryDateIssuesTitle,
      @NonNull LatestEditionsView secondaryDateIssuesView,
      @NonNull FrameLayout secondaryIssuesCardView, @NonNull TextView secondaryIssuesTitle,
      @NonNull LatestEditionsView secondaryIssuesView) {
    this.rootView = rootView;
    this.mIssuesRefreshContainer = mIssuesRefreshContainer;
    this.mLatestIssuesScrollView = mLatestIssuesScrollView;
    this.mLoading = mLoading;
    this.mainIssuesCardView = mainIssuesCardView;
    this.mainIssuesView = mainIssuesView;
    this.secondaryDateIssuesCardView = secondaryDateIssuesCardView;
    this.secondaryDateIssuesTitle = secondaryDateIssuesTitle;
    this.secondaryDateIssuesView = secondaryDateIssuesView;
    this.secondaryIssuesCardView = secondaryIssuesCardView;
    this.secondaryIssuesTitle = secondaryIssuesTitle;
    this.secondaryIssuesView = secondaryIssuesView;
  }

  @Override
  @NonNull
  public SwipeRefreshLayoutScrollViewWrapper getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLatestEditionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLatestEditionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation, so inflate returns the wrapper root. A true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_latest_editions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLatestEditionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The root is the refresh container, so it is cast rather than looked up; findChildViewById
      // skips the root and would not find it.
      SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer = (SwipeRefreshLayoutScrollViewWrapper) rootView;

      // Lookups run in this fixed order, so when several views are missing only the first in the
      // sequence is reported.
      id = R.id.m_latest_issues_scroll_view;
      NestedScrollView mLatestIssuesScrollView = ViewBindings.findChildViewById(rootView, id);
      if (mLatestIssuesScrollView == null) {
        break missingId;
      }

      id = R.id.m_loading;
      ProgressBar mLoading = ViewBindings.findChildViewById(rootView, id);
      if (mLoading == null) {
        break missingId;
      }

      id = R.id.main_issues_card_view;
      FrameLayout mainIssuesCardView = ViewBindings.findChildViewById(rootView, id);
      if (mainIssuesCardView == null) {
        break missingId;
      }

      // main_issues_view is checked after its card, so a layout missing both reports the card's
      // id.
      id = R.id.main_issues_view;
      LatestEditionsView mainIssuesView = ViewBindings.findChildViewById(rootView, id);
      if (mainIssuesView == null) {
        break missingId;
      }

      id = R.id.secondary_date_issues_card_view;
      FrameLayout secondaryDateIssuesCardView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryDateIssuesCardView == null) {
        break missingId;
      }

      id = R.id.secondary_date_issues_title;
      TextView secondaryDateIssuesTitle = ViewBindings.findChildViewById(rootView, id);
      if (secondaryDateIssuesTitle == null) {
        break missingId;
      }

      id = R.id.secondary_date_issues_view;
      LatestEditionsView secondaryDateIssuesView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryDateIssuesView == null) {
        break missingId;
      }

      id = R.id.secondary_issues_card_view;
      FrameLayout secondaryIssuesCardView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesCardView == null) {
        break missingId;
      }

      id = R.id.secondary_issues_title;
      TextView secondaryIssuesTitle = ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesTitle == null) {
        break missingId;
      }

      id = R.id.secondary_issues_view;
      LatestEditionsView secondaryIssuesView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesView == null) {
        break missingId;
      }

      // The root is passed twice, once as the root and once as mIssuesRefreshContainer.
      return new FragmentLatestEditionsBinding((SwipeRefreshLayoutScrollViewWrapper) rootView,
          mIssuesRefreshContainer, mLatestIssuesScrollView, mLoading, mainIssuesCardView,
          mainIssuesView, secondaryDateIssuesCardView, secondaryDateIssuesTitle,
          secondaryDateIssuesView, secondaryIssuesCardView, secondaryIssuesTitle,
          secondaryIssuesView);
    }
    // For example, a layout that lacks secondary_issues_title but has every view checked before it
    // reports a name ending in "id/secondary_issues_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
