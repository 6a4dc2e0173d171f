/*
 * Returns plain SharedPreferences stored under the name plus "_v2", first copying entries once
 * from an encrypted store of the same name. The migration flag lives in the v2 store itself, so
 * later calls skip the copy. If opening the encrypted store throws, the failure is logged, no flag
 * is written and the copy is tried again on the next call. Each supported value type is copied
 * through the matching typed put.
 */
package fi.selbenix.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import fi.selbenix.common.Log;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class EncryptedSharedPreferencesUtilsKt {
    /**
     * Flag key written into the v2 store; it shares the namespace with migrated keys, so an old
     * entry with this name ends up replaced by true, since the flag is put after the copy.
     */
    private static final String KEY_ENCRYPTED_PREFS_MIGRATED = "encrypted_prefs_migrated";

    public static final SharedPreferences getOrMigratePreferences(Context context, String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferencesV2 = context.getSharedPreferences(name + "_v2", 0);

        // Copies the contents of the old encrypted preferences into the "_v2" preferences once
        if (!sharedPreferencesV2.getBoolean(KEY_ENCRYPTED_PREFS_MIGRATED, false)) {
            SharedPreferences oldPrefs;
            try {
                // Building the key and opening the store can fail; catching Throwable turns any
                // such failure into a skipped migration instead of a crash.
                MasterKey masterKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
                oldPrefs = EncryptedSharedPreferences.create(context, name, masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (Throwable th) {
                Log.warn(th);
                oldPrefs = null;
            }

            if (oldPrefs != null) {
                SharedPreferences.Editor edit = sharedPreferencesV2.edit();
                Log.debug(new Log.LogMessage() {
                    @Override
                    public String message() {
                        return "Migrating encrypted preferences";
                    }
                });

                // Values of any type not matched below are skipped without error.
                for (Map.Entry<String, ?> entry : oldPrefs.getAll().entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    if (value instanceof Boolean) {
                        edit.putBoolean(key, ((Boolean) value).booleanValue());
                    } else if (value instanceof String) {
                        edit.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        edit.putInt(key, ((Number) value).intValue());
                    } else if (value instanceof Long) {
                        edit.putLong(key, ((Number) value).longValue());
                    } else if (value instanceof Float) {
                        edit.putFloat(key, ((Number) value).floatValue());
                    } else if (value instanceof Set) {
                        // Only null and String elements are kept
                        Set<String> strings = new LinkedHashSet<>();
                        for (Object element : (Iterable<?>) value) {
                            if (element == null || element instanceof String) {
                                strings.add((String) element);
                            }
                        }
                        edit.putStringSet(key, strings);
                    }
                }

                // The flag is written in the same edit as the copied values, so both are committed
                // together when applied.
                edit.putBoolean(KEY_ENCRYPTED_PREFS_MIGRATED, true);
                // The logged count is the number of entries in the old store, not the number
                // actually copied.
                Log.debug(new MigratedPreferencesLog(oldPrefs));

                // apply writes to disk asynchronously but updates the in-memory store at once, so
                // the returned preferences already show the copied values.
                edit.apply();
                return sharedPreferencesV2;
            }
        }
        return sharedPreferencesV2;
    }
}
