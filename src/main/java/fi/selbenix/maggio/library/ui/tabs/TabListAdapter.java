/*
 * Shows one tappable row per tab title in a RecyclerView. The item count and each row's text come
 * from the TabTitleProvider. Rows are inflated from the m_tab_entry layout into
 * TabEntryViewHolder, and a tap reports the row's position to the callback given at construction.
 * The adapter keeps no list of its own, so the provider must answer getCount and getTitle
 * consistently between binds.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;

import fi.selbenix.maggio.library.standalone.R;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TabListAdapter extends RecyclerView.Adapter {
    public static final int $stable = 8;
    private final TabTitleProvider tabTitleProvider;
    private final LayoutInflater layoutInflater;
    private final Function1<? super Integer, Unit> onClickListener;

    public TabListAdapter(@NotNull TabTitleProvider tabTitleProvider,
                          @NotNull LayoutInflater layoutInflater,
                          @NotNull Function1<? super Integer, Unit> onClickListener) {
        this.tabTitleProvider = tabTitleProvider;
        this.layoutInflater = layoutInflater;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        // Read from the provider on each call, with no cached copy.
        return tabTitleProvider.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Each item's id is its position, so an item's id shifts when tabs are inserted or removed
        // before it.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TabEntryViewHolder) {
            ((TabEntryViewHolder) holder).getTitleLabel().setText(tabTitleProvider.getTitle(position));
        }

        // The listener is replaced on every bind and captures the position as bound. For example,
        // a row bound at position 2 reports 2 until it is bound again.
        holder.itemView.setOnClickListener(v -> onClickListener.invoke(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so the RecyclerView adds the row itself; the parent
        // only supplies layout parameters.
        View view = Objects.requireNonNull(layoutInflater.inflate(R.layout.m_tab_entry, parent, false));
        return new TabEntryViewHolder(view);
    }

    public static final class TabEntryViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleLabel;

        public TabEntryViewHolder(@NotNull View view) {
            super(view);

            // The label is looked up once here and kept, so binding needs no view search.
            View labelView = view.findViewById(R.id.m_tab_entry_title_label);
            titleLabel = (TextView) labelView;
        }

        @NotNull
        public final TextView getTitleLabel() {
            return titleLabel;
        }
    }
}
