/*
 * Binds the fragment_editions_springboard layout, a FrameLayout root holding a SwipeRefreshLayout
 * and a RecyclerView. Callers get it through either inflate overload, or by passing an already
 * inflated root to bind. bind requires both children and throws a NullPointerException naming
 * whichever is missing first.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class FragmentEditionsSpringboardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SwipeRefreshLayout editionsRefreshContainer;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentEditionsSpringboardBinding(@NonNull FrameLayout rootView,
      @NonNull SwipeRefreshLayout editionsRefreshContainer,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.editionsRefreshContainer = editionsRefreshContainer;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditionsSpringboardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent container, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditionsSpringboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the layout root because inflate is never asked to attach. parent only supplies
    // layout params or the attach target, and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_editions_springboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditionsSpringboardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // findChildViewById searches below the root and skips the root itself, so the refresh
      // container must be a descendant, not the root.
      SwipeRefreshLayout editionsRefreshContainer = ViewBindings.findChildViewById(rootView, id = R.id.editions_refresh_container);
      if (editionsRefreshContainer == null) {
        break missingId;
      }

      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id = R.id.recycler_view);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentEditionsSpringboardBinding((FrameLayout) rootView,
          editionsRefreshContainer, recyclerView);
    }
    // If recycler_view is missing but the refresh container exists, id holds recycler_view's id
    // and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
