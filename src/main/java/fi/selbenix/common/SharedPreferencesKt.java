/*
 * Stores a Date in SharedPreferences as epoch milliseconds in a long, and reads it back.
 */
package fi.selbenix.common;

import android.content.SharedPreferences;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SharedPreferencesKt {
	@Nullable
	public static final Date getDate(@NotNull SharedPreferences preferences, @NotNull String key) {
		long time = preferences.getLong(key, 0L);
		// A missing key reads as 0. A stored time of 0, or any negative (pre-1970) time, therefore
		// also comes back as null.
		if (time > 0) {
			return new Date(time);
		} else {
			return null;
		}
	}

	@NotNull
	public static final SharedPreferences.Editor putDate(@NotNull SharedPreferences.Editor editor, @NotNull String key, @NotNull Date date) {
		return editor.putLong(key, date.getTime());
	}
}
