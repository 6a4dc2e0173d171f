/*
 * Shows a fixed list of native views in a RecyclerView, one position per view. Because the view
 * type equals the position, each view gets its own holder; binding loads the view's image layers
 * and recycling unloads them.
 */
package fi.selbenix.ads.internal;

import static java.util.Objects.requireNonNull;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.common.Log;

import java.util.List;

final class VerticalAdapter extends RecyclerView.Adapter<NativeViewHolder> {
  @NonNull
  private final List<NativeView> nativeViews;

  public VerticalAdapter(@NonNull List<? extends NativeView> nativeViews) {
    super();

    // The unchecked cast keeps the caller's list itself, not a copy.
    this.nativeViews = (List<NativeView>) requireNonNull(nativeViews);

    Log.verbose(() -> "View count: " + nativeViews.size());
  }

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    requireNonNull(recyclerView);

    Log.verbose(() -> "");

    // Each attach refreshes every item.
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public NativeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    requireNonNull(parent);

    // The view type is the item position, see getItemViewType.
    Log.verbose(() -> "Creating view holder for position: " + viewType);
    // Here viewType is a position, so it indexes the list directly; viewType 2 wraps the third
    // native view.
    return new NativeViewHolder(nativeViews.get(viewType));
  }

  // Every position gets its own view type so each native view gets its own holder.
  @Override
  public int getItemViewType(int position) {
    return position;
  }

  @Override
  public void onBindViewHolder(@NonNull NativeViewHolder holder, int position) {
    requireNonNull(holder);

    Log.verbose(() -> "Position: " + position);
    holder.getNativeView().loadImageLayers();
  }

  @Override
  public void onViewRecycled(@NonNull NativeViewHolder holder) {
    requireNonNull(holder);

    // This undoes the load done in onBindViewHolder, so image layers stay loaded only while a
    // holder is bound.
    holder.getNativeView().unloadImageLayers();
  }

  @Override
  public int getItemCount() {
    return nativeViews.size();
  }
}
