/*
 * Lists the two request body encodings and maps each one to its MIME type string.
 */
package fi.selbenix.common.urldownload;

import kotlin.NoWhenBranchMatchedException;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ContentType {

    JSON,

    FORM;

    public final String getTypeName() {
        // Both constants have a case, so the default branch can only be reached if a constant is
        // added without a mapping.
        switch (this) {
            case FORM:
                return "application/x-www-form-urlencoded";
            case JSON:
                return "application/json";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private static final EnumEntries $ENTRIES;
    static {
        // Built once from values(), so getEntries returns the constants in declaration order.
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public final static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
