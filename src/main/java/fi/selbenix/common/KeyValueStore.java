package fi.selbenix.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.interfaces.ReadWriteKeyValueStore;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String values by key, held in memory and saved to a JSON file. A value may be given a maximum
 * age in seconds, after which it reads as null. The file is read on first use, and every change is
 * written on the executor, so writes land in the order they were made. Safe to use from any thread.
 */
public final class KeyValueStore implements ReadWriteKeyValueStore {
    private static final String VALUE_KEY = "value";
    /**
     * Seconds since the epoch, as a fraction.
     */
    private static final String EXPIRES_KEY = "expires";

    private final File mFile;
    private final Executor mExecutor;
    private final NormalClock mClock;
    @Nullable
    private JSONObject mEntries;

    public KeyValueStore(@NonNull File file, @NonNull Executor executor, @NonNull NormalClock clock) {
        mFile = file;
        mExecutor = executor;
        mClock = clock;
    }

    @Nullable
    @Override
    public synchronized String get(@NonNull String key) {
        JSONObject entry = entries().optJSONObject(key);
        if (entry == null || entry.isNull(VALUE_KEY)) {
            return null;
        }
        if (entry.has(EXPIRES_KEY) && entry.optDouble(EXPIRES_KEY) <= nowInSeconds()) {
            return null;
        }
        return entry.optString(VALUE_KEY);
    }

    @Override
    public void set(@NonNull String key, @Nullable String value) {
        put(key, value, null);
    }

    /**
     * The value reads as null once maxAge seconds have passed. For example, 60 keeps it for a
     * minute.
     */
    public void set(@NonNull String key, @Nullable String value, double maxAge) {
        put(key, value, nowInSeconds() + maxAge);
    }

    public synchronized void clear() {
        mEntries = new JSONObject();
        save();
    }

    private synchronized void put(String key, @Nullable String value, @Nullable Double expires) {
        if (value == null) {
            entries().remove(key);
        } else {
            JSONObject entry = new JSONObject();
            try {
                entry.put(VALUE_KEY, value);
                if (expires != null) {
                    entry.put(EXPIRES_KEY, expires.doubleValue());
                }
                entries().put(key, entry);
            } catch (JSONException e) {
                Log.error(e);
                return;
            }
        }
        save();
    }

    private double nowInSeconds() {
        return mClock.now().getTime() / 1000.0;
    }

    private JSONObject entries() {
        if (mEntries == null) {
            // A missing or unreadable file starts an empty store.
            JSONObject entries = mFile.exists() ? Helpers.loadJsonObject(mFile) : null;
            mEntries = entries != null ? entries : new JSONObject();
        }
        return mEntries;
    }

    private void save() {
        String contents = entries().toString();
        mExecutor.execute(() -> Helpers.saveStringToDisk(mFile, contents));
    }
}
