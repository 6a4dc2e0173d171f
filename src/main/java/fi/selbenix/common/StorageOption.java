/*
 * Lists where files can be stored and maps the two choices to and from integer codes. EXTERNAL is
 * offered only when a removable, non-emulated external files directory exists.
 */
package fi.selbenix.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public enum StorageOption {
	INTERNAL,
	EXTERNAL;

	/**
	 * enumValue maps these codes back, so any stored code must keep its value.
	 */
	private static final int INT_INTERNAL = 0;
	private static final int INT_EXTERNAL = 1;

	public static StorageOption[] availableStorageOptions(Context context) {
		File sdCardDir = sdCardFilesDir(context);
		if (sdCardDir == null) {
			return new StorageOption[] { INTERNAL };
		} else {
			return new StorageOption[] { INTERNAL, EXTERNAL };
		}
	}

	/**
	 * Any other integer, for example 2, throws IllegalArgumentException.
	 */
	public static StorageOption enumValue(int integerValue) {
		switch (integerValue) {
			case INT_INTERNAL: return INTERNAL;
			case INT_EXTERNAL: return EXTERNAL;
			default:
				throw new IllegalArgumentException("Unknown value");
		}
	}

	public int integerValue() {
		switch (this) {
			case INTERNAL: return INT_INTERNAL;
			case EXTERNAL: return INT_EXTERNAL;
			default:
				throw new IllegalStateException("Unknown value");
		}
	}

	public static File sdCardFilesDir(Context context) {
		// Entries can be null for volumes that are not currently available; those are skipped.
		File[] dirs = context.getExternalFilesDirs(null);
		for (File dir : dirs) {
			if (dir != null) {
				boolean removable;
				boolean emulated;

				// If the check throws, the error is logged and the directory counts as not
				// removable, so it is not chosen.
				try {
					removable = Environment.isExternalStorageRemovable(dir);
				} catch (Exception e) {
					Log.warn(e);
					removable = false;
				}

				try {
					emulated = Environment.isExternalStorageEmulated(dir);
				} catch (Exception e) {
					Log.warn(e);
					emulated = false;
				}

				// Returns the first directory that is both removable and not emulated.
				if (removable && !emulated) {
					return dir;
				}
			}
		}
		return null;
	}
}
