/*
 * ViewPager page-change listener that remembers the selected page and passes each selection on to
 * its own listeners. These listeners are held weakly, are added once each by identity, and are
 * skipped once collected. onPageSelected both stores the page and notifies. setCurrentPage only
 * stores it.
 */
package fi.selbenix.maggio.library.ui;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SectionFrontChangeNotifier extends ViewPager.SimpleOnPageChangeListener {
    public static final int $stable = 8;
    private int currentPage;
    private final List<WeakReference<FrontSectionChangeNotifierListener>> listeners = new ArrayList<>();

    public interface FrontSectionChangeNotifierListener {
        void onPageSelected(int position);
    }

    public final void addListener(FrontSectionChangeNotifierListener listener) {
        boolean found = false;
        for (WeakReference<FrontSectionChangeNotifierListener> reference : this.listeners) {
            if (reference.get() == listener) {
                found = true;
                break;
            }
        }
        if (!found) {
            this.listeners.add(new WeakReference<>(listener));
        }
    }

    public final int getCurrentPage() {
        return this.currentPage;
    }

    /**
     * Returns the live list itself, so changes made through it affect who is notified.
     */
    public final List<WeakReference<FrontSectionChangeNotifierListener>> getListeners() {
        return this.listeners;
    }

    @Override
    public void onPageSelected(int position) {
        this.currentPage = position;
        // Listeners must not add or remove through this notifier from inside the callback, since
        // the list is being iterated.
        for (WeakReference<FrontSectionChangeNotifierListener> weakListener : this.listeners) {
            FrontSectionChangeNotifierListener listener = weakListener.get();
            if (listener != null) {
                listener.onPageSelected(position);
            }
        }
    }

    public final void removeListener(FrontSectionChangeNotifierListener listener) {
        Iterator<WeakReference<FrontSectionChangeNotifierListener>> it = this.listeners.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            WeakReference<FrontSectionChangeNotifierListener> next = it.next();
            // Identity match against the referent. Only the first match is removed, which is
            // enough because addListener prevents duplicates.
            if (next.get() == listener) {
                this.listeners.remove(next);
                break;
            }
        }
    }

    public final void setCurrentPage(int currentPage) {
        // Sets the page without notifying any listener.
        this.currentPage = currentPage;
    }
}
