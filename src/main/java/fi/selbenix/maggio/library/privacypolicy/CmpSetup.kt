@file:JvmName("CmpSetupKt")

package fi.selbenix.maggio.library.privacypolicy

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.ExternalCmp

/**
 * The consent management platform that the app config names. No vendor's platform is built into
 * this app, so every provider gives null and the app asks for consent with its own screens.
 */
@Suppress("UNUSED_PARAMETER")
fun externalCmp(
    provider: String,
    providerConfigJson: String,
    context: Context,
    sharedPreferences: SharedPreferences,
    appSetInfo: AppSetInfo,
): ExternalCmp? {
    Log.warn("Consent management platform $provider is not available in this app")
    return null
}
