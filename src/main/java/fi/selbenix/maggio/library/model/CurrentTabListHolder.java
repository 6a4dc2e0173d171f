/*
 * Process-wide holder for a map from a string key to an array of tab configurations, read and
 * replaced through static accessors. It starts as an empty map that keeps insertion order.
 */
package fi.selbenix.maggio.library.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CurrentTabListHolder {
    public static final int $stable;
    public static final CurrentTabListHolder INSTANCE = new CurrentTabListHolder();
    private static Map<String, TabConfiguration[]> tabsConfiguration = new LinkedHashMap();

    static {
        $stable = 8;
    }

    private CurrentTabListHolder() {
    }

    public static void getTabsConfiguration$annotations() {
    }

    public static final Map<String, TabConfiguration[]> getTabsConfiguration() {
        return tabsConfiguration;
    }

    public static final void setTabsConfiguration(Map<String, TabConfiguration[]> map) {
        map.getClass();
        // Swaps in the whole map rather than merging, so any earlier entries are dropped.
        tabsConfiguration = map;
    }
}
