package fi.selbenix.common.appconfig

import android.content.SharedPreferences

import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Configuration store to persist and observe configurations.
 * @param[serializer] [KSerializer] for the config class [T].
 * @param[preferences] [SharedPreferences] to store the serialized config to.
 * @param[name] Name of the config type, passed to [SdkConfigSerializer].
 */
class ConfigStore<T : SdkConfig>(
    private val serializer: KSerializer<T>,
    private val preferences: SharedPreferences,
    name: String? = null,
) {
    private val jsonSerialization: Json = JsonSerialization.default
    private val sdkConfigSerializer = SdkConfigSerializer(serializer, name)
    /**
     * BehaviorSubject replays the latest config to each new subscriber, so late listeners still
     * receive the current value.
     */
    private val configListenerSubject = BehaviorSubject.create<T>()
    val configListener = CurrentValueObservable(configListenerSubject)

    // Config memory cache
    var configJsonString: String? = null
        private set
    var config: T?
        private set

    init {
        // The raw stored text is kept even when it fails to parse, so configJsonString can be
        // non-null while config is null.
        configJsonString = preferences.getString(PreferencesKey, null)
        config = configJsonString?.let { parseConfig(it) }
        updateSubject(config)
    }

    /**
     * Any decoding failure is logged and reported as null rather than thrown.
     */
    private fun parseConfig(jsonString: String): T? {
        return try {
            jsonSerialization.decodeFromString(sdkConfigSerializer, jsonString)
        } catch (t: Throwable) {
            Log.warn(t)
            null
        }
    }

    /**
     * Sets config, returns false when the provided json is invalid config.
     * @param[configJsonString] Config as json string.
     */
    fun setConfig(configJsonString: String): Boolean {
        // Invalid JSON returns false before anything is written, so the stored text and both
        // caches keep the previous config.
        val config = parseConfig(configJsonString) ?: return false
        val editor = preferences.edit()
        editor.putString(PreferencesKey, configJsonString)
        // apply() persists asynchronously; the in-memory cache below is updated without waiting
        // for the write.
        editor.apply()
        this.configJsonString = configJsonString
        this.config = config
        updateSubject(config)
        return true
    }

    /**
     * Null is never emitted, so listeners see nothing until some config has parsed.
     */
    private fun updateSubject(config: T?) {
        config?.let {
            configListenerSubject.onNext(it)
        }
    }

    private companion object {
        private const val PreferencesKey = "richieappconfig"
    }
}
