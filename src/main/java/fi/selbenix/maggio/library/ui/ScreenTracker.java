/*
 * Logs each screen change and tells listeners that the user reached a new screen. Listeners are
 * held through weak references, so registering does not keep them alive. Collected references stay
 * in the list and are skipped when notifying.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ScreenTracker {
    public static final int $stable = 8;
    private List<WeakReference<ScreenTrackerListener>> listeners = new ArrayList<>();

    public interface ScreenTrackerListener {
        void onUserNavigatedToNewScreen();
    }

    private final void notifyListeners() {
        Iterator<WeakReference<ScreenTrackerListener>> it = this.listeners.iterator();
        while (it.hasNext()) {
            ScreenTrackerListener screenTrackerListener = it.next().get();
            if (screenTrackerListener != null) {
                screenTrackerListener.onUserNavigatedToNewScreen();
            }
        }
    }

    public final void addListener(ScreenTrackerListener listener) {
        // Compares by identity against the live references, so the same object is added only once.
        boolean alreadyAdded = false;
        for (WeakReference<ScreenTrackerListener> reference : this.listeners) {
            if (reference.get() == listener) {
                alreadyAdded = true;
                break;
            }
        }
        if (!alreadyAdded) {
            this.listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * The name goes only to the debug log; listeners get no argument.
     */
    public final void currentScreenChanged(String activityName) {
        Log.debug("Current screen changed: " + activityName);
        notifyListeners();
    }
}
