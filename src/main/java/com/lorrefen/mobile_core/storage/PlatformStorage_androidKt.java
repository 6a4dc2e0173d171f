/*
 * Opens the app-private SharedPreferences file named after the package plus "_preferences",
 * through the settings library's global application context, and wraps it as Settings.
 */
package com.lorrefen.mobile_core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.russhwolf.settings.NoArgKt;
import com.russhwolf.settings.Settings;
import com.russhwolf.settings.SharedPreferencesSettings;

public final class PlatformStorage_androidKt {
	public static final Settings getStorage() {
		// If this context is null, the call below throws NullPointerException, which
		// getStorageOrDefault catches.
		Context appContext = NoArgKt.appContext;
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(
				appContext.getPackageName() + "_preferences", Context.MODE_PRIVATE
		);
		return new SharedPreferencesSettings(sharedPreferences);
	}
}
