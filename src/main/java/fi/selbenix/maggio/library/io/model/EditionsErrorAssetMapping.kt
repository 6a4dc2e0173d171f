/*
 * Turns a JSON config that maps Editions error ids to HTML asset files into a typed map. parse
 * works in three passes: it keeps the string values, converts each value to an AssetPackHtmlFile,
 * then converts each key with ErrorId.fromString. Having no string entries, an unsupported value
 * or an unknown key makes the whole parse return null, not a partial mapping. fromException turns
 * a DownloadInfoException into the ErrorId used to look up this mapping.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.Log
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import org.json.JSONObject

/**
 * A data structure to hold mapping between Editions error code in DownloadInfoExceptions to
 * AssetPackHtmlFiles.
 */
data class EditionsErrorAssetMapping(
    val mapping: Map<ErrorId, AssetPackHtmlFile>
) {

    /**
     * Editions error ids that can be mapped to an asset file.
     */
    sealed class ErrorId {
        data object NoToken : ErrorId()
        data object InternalError : ErrorId()
        data object NoEntitlements : ErrorId()
        data object EntitlementsExpired : ErrorId()
        data object InvalidEntitlements : ErrorId()

        companion object {
            /**
             * This has no else branch, so a new DownloadInfoException case must be handled here
             * before the code compiles.
             */
            fun fromException(e: DownloadInfoException) = when (e) {
                DownloadInfoException.NoToken -> NoToken
                DownloadInfoException.NoEntitlements -> NoEntitlements
                DownloadInfoException.EntitlementsExpired -> EntitlementsExpired
                DownloadInfoException.InvalidEntitlements -> InvalidEntitlements
                // Both failures share one id, so a single internal_error entry covers them.
                DownloadInfoException.Unknown, DownloadInfoException.Network -> InternalError
            }

            /**
             * Returns null for any unrecognised key, which parse treats as fatal.
             */
            fun fromString(str: String): ErrorId? {
                return when (str) {
                    "no_token" -> NoToken
                    "internal_error" -> InternalError
                    "no_entitlements" -> NoEntitlements
                    "entitlements_expired" -> EntitlementsExpired
                    "invalid_entitlements" -> InvalidEntitlements
                    else -> null
                }
            }
        }
    }

    companion object {
        /**
         * Parse values from an [JSONObject] that maps error ids to asset files, for example:
         *
         * {
         *    "no_token": "register",
         *    "no_entitlements": "paywall",
         *    "entitlements_expired": "sign-in"
         * }
         */
        fun parse(json: JSONObject): EditionsErrorAssetMapping? {
            // Keep only the entries that have a string value
            val rawMapping = buildMap {
                // Values that are not strings, such as numbers, nested objects or JSON null, are
                // silently dropped, so {"no_token": 1, "no_entitlements": "paywall"} keeps only
                // no_entitlements.
                json.keys().forEach { key ->
                    (json.opt(key) as? String)?.let { put(key, it) }
                }
            }

            // This happens for an empty object, or one with only non-string values.
            if (rawMapping.isEmpty()) {
                Log.error { "Got a mapping config but it contains invalid data: $json" }
                return null
            }

            val assetMapping = buildMap {
                for ((key, value) in rawMapping) {
                    val mapping = when (value) {
                        "register" -> AssetPackHtmlFile.Register
                        "paywall" -> AssetPackHtmlFile.PaywallScreen
                        "sign-in" -> AssetPackHtmlFile.SignInScreen
                        else -> {
                            Log.error { "Unsupported mapping: $value" }
                            // buildMap is inline, so this returns from parse itself; a single
                            // value like "login" discards every entry.
                            return null
                        }
                    }
                    put(key, mapping)
                }
            }

            // JSON keys are unique and fromString maps each string to one id, so associate cannot
            // overwrite an entry.
            val result = assetMapping
                .asIterable()
                .associate { (key, value) ->
                    val errorKey = ErrorId.fromString(key) ?: run {
                        Log.error { "Unknown error ID: $key" }
                        // This is also a non-local return, so one unknown key fails the whole
                        // config.
                        return null
                    }
                    errorKey to value
                }

            return EditionsErrorAssetMapping(result)
        }
    }
}
