/*
 * Log message reporting how many entries the given preferences hold, counted afresh each time
 * message() is called.
 */
package fi.selbenix.common.utils;

import android.content.SharedPreferences;

import fi.selbenix.common.Log;

final class MigratedPreferencesLog implements Log.LogMessage {
    private final SharedPreferences preferences;

    public MigratedPreferencesLog(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public String message() {
        return "Migrated " + this.preferences.getAll().size() + " key/value pairs";
    }
}
