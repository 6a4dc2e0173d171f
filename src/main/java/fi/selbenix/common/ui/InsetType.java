/*
 * Lists the four screen edges an inset can apply to, together with a cached entries list.
 */
package fi.selbenix.common.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum InsetType {
    Top,
    Bottom,
    Left,
    Right;

    private final static EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public final static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
