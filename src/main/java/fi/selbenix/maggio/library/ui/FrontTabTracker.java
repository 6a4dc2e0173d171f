/*
 * Keeps a list of listeners and passes each tab name given to frontTabChangedToTab on to every
 * registered listener, in the order they were added.
 */
package fi.selbenix.maggio.library.ui;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifies its listeners when the front tab changes.
 */
public final class FrontTabTracker {
    private final List<Listener> listeners = new ArrayList<>();

    public interface Listener {
        void onFrontTabChanged(@NonNull String tabName);
    }

    /**
     * Duplicates are allowed: a listener added twice is notified twice, and removeListener drops
     * only its first occurrence.
     */
    public final void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    public final void frontTabChangedToTab(@NonNull String tabName) {
        for (Listener listener : listeners) {
            listener.onFrontTabChanged(tabName);
        }
    }

    public final void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }
}
