/*
 * Two-valued result of handling a selection; getEntries exposes the values as a read-only list in
 * declaration order.
 */
package fi.selbenix.maggio.library.news;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SelectionItemAction {
    NOT_HANDLED,
    HANDLED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
