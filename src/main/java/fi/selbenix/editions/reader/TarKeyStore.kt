package fi.selbenix.editions.reader

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.utils.EncryptedSharedPreferencesUtilsKt

class TarKeyStore private constructor(val prefs: SharedPreferences) {

    data class Values(val key: String, val iv: String)

    operator fun get(file: String): Values? {
        val key = prefs.getString(key(file), null)
        val iv = prefs.getString(iv(file), null)
        /**
         * A pair with either entry missing counts as absent, so callers never see half a pair.
         */
        return if (key != null && iv != null) {
            Values(key, iv)
        } else {
            null
        }
    }

    fun put(file: String, key: String, iv: String) {
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putString(key(file), key)
        editor.putString(iv(file), iv)
        editor.apply()
    }

    fun remove(file: String) {
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.remove(key(file))
        editor.remove(iv(file))
        editor.apply()
    }

    private fun key(file: String): String {
        return "$file.key"
    }

    private fun iv(file: String): String {
        return "$file.iv"
    }

    companion object {
        operator fun invoke(context: Context): TarKeyStore {
            return TarKeyStore(
                EncryptedSharedPreferencesUtilsKt.getOrMigratePreferences(context, "tar_key_storage")
            )
        }
    }
}
