/*
 * A registry of FrontTabTracker objects keyed by name, reached through the single INSTANCE; set
 * stores a tracker under a name and get looks it up.
 */
package fi.selbenix.maggio.library.ui;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of FrontTabTracker instances by name.
 */
public final class FrontTabTrackers {
    /**
     * Static, so all callers share one map; set with an existing name replaces its tracker, and
     * get returns null for a name never set.
     */
    private static final Map<String, FrontTabTracker> trackers = new LinkedHashMap<>();

    public static final FrontTabTrackers INSTANCE = new FrontTabTrackers();

    private FrontTabTrackers() { }

    public final FrontTabTracker get(String name) {
        return trackers.get(name);
    }

    public final void set(@NonNull String name, @NonNull FrontTabTracker instance) {
        trackers.put(name, instance);
    }
}
