/*
 * Two places a top bar can be: on a section front or anywhere else. getEntries returns the
 * constants as a list built once.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TopBarLocation {
    SectionFront,
    Other;

    private static final EnumEntries<TopBarLocation> $ENTRIES;

    public static EnumEntries<TopBarLocation> getEntries() {
        return $ENTRIES;
    }

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
