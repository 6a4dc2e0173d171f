/*
 * Persists the last page index read per issue in legacy shared preferences, under the key
 * "lastPageIndex." followed by the issue UUID.
 */
package fi.selbenix.editions.reader.editions;

import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.utils.AndroidVersionUtils;

import java.util.UUID;

public final class ReadingProgressStore {
    public static final int $stable = 8;
    private final SharedPreferences prefs;

    public ReadingProgressStore(Context context) {
        this.prefs = AndroidVersionUtils.legacyPreferences(context);
    }

    public final int currentPageIndex(UUID issueId) {
        // An issue with no stored index reads as page 0.
        return this.prefs.getInt("lastPageIndex." + issueId, 0);
    }

    public final void storeCurrentIndex(UUID issueId, int pageIndex) {
        // Negative indices are skipped, keeping any earlier value; apply() writes asynchronously.
        if (pageIndex >= 0) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putInt("lastPageIndex." + issueId, pageIndex);
            editor.apply();
        }
    }
}
