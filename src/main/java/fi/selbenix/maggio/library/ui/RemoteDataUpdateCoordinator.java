/*
 * Tracks whether remote data is being refreshed and forwards start and finish events to registered
 * listeners. Callers report the start and end of each update. The flag changes before listeners
 * run, so they can read the new state through isUpdating.
 */
package fi.selbenix.maggio.library.ui;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class RemoteDataUpdateCoordinator {
    public static final int $stable = 8;
    private boolean isUpdating;
    /**
     * Keeps listeners in registration order and ignores a second add of the same listener. They
     * are held strongly until removeListener is called.
     */
    private Set<RemoteDataUpdateCoordinatorListener> listeners = new LinkedHashSet<>();

    public interface RemoteDataUpdateCoordinatorListener {
        void onFinishedUpdatingData();

        void onStartedUpdatingData();
    }

    private final void notifyListenersOnFinishedUpdatingData() {
        Iterator<RemoteDataUpdateCoordinatorListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onFinishedUpdatingData();
        }
    }

    private final void notifyListenersOnStartedUpdatingData() {
        Iterator<RemoteDataUpdateCoordinatorListener> it = this.listeners.iterator();
        while (it.hasNext()) {
            it.next().onStartedUpdatingData();
        }
    }

    public final void addListener(RemoteDataUpdateCoordinatorListener listener) {
        this.listeners.add(listener);
    }

    public final boolean isUpdating() {
        return this.isUpdating;
    }

    public final void onFinishedUpdatingData() {
        // Cleared before notifying, because listeners such as the indicator controller read
        // isUpdating instead of the event itself.
        this.isUpdating = false;
        notifyListenersOnFinishedUpdatingData();
    }

    public final void onStartedUpdatingData() {
        this.isUpdating = true;
        notifyListenersOnStartedUpdatingData();
    }

    public final void removeListener(RemoteDataUpdateCoordinatorListener listener) {
        this.listeners.remove(listener);
    }
}
