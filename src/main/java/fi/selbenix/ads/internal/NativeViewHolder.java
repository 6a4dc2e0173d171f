/*
 * Wraps one NativeView as a RecyclerView view holder and keeps it as a typed field, so callers can
 * reach it without casting itemView.
 */
package fi.selbenix.ads.internal;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one page of a multipage native ad.
 */
final class NativeViewHolder extends RecyclerView.ViewHolder {
    @NonNull
    private final NativeView nativeView;

    NativeViewHolder(@NonNull NativeView nativeView) {
        super(nativeView);
        this.nativeView = nativeView;
    }

    @NonNull
    NativeView getNativeView() {
        return nativeView;
    }
}
