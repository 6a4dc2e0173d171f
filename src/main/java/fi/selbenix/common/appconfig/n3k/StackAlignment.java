/*
 * Alignment choices that StackAlignmentDeserializer picks from. getEntries returns a list built
 * once from values().
 */
package fi.selbenix.common.appconfig.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum StackAlignment {
    TOP,
    MIDDLE,
    BOTTOM,
    FIRST_BASELINE,
    LAST_BASELINE;

    private static final EnumEntries<StackAlignment> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<StackAlignment> getEntries() {
        return entries;
    }
}
