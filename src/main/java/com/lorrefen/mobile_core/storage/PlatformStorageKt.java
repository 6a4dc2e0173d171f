/*
 * Returns the SharedPreferences-backed settings, or a fresh in-memory MapSettings when building
 * them throws NotImplementedError or NullPointerException.
 */
package com.lorrefen.mobile_core.storage;

import com.russhwolf.settings.MapSettings;
import com.russhwolf.settings.Settings;

import kotlin.NotImplementedError;

public final class PlatformStorageKt {
    public static final Settings getStorageOrDefault() {
        try {
            return PlatformStorage_androidKt.getStorage();
        } catch (NotImplementedError | NullPointerException e) {
            return new com.russhwolf.settings.MapSettings();
        }
    }
}
