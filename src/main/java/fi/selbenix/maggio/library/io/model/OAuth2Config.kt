/*
 * Turns a JSON object into an OAuth2Config, or returns null when a required part is missing or
 * invalid. The companion parse reads the flow first, then the authorization URL, client id, scope
 * and token URL; the first one that fails logs a warning and ends the parse. Optional sections
 * (revocation URL, username source, extra parameters, consent parameters, old-authentication
 * alert) fall back to null, false or empty maps instead of failing. The nested types wrap the
 * parsed strings so that different values of the same type cannot be swapped by mistake.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Built only from parsed JSON in the shown code, so each non-null field has passed the checks in
 * parse.
 */
data class OAuth2Config(
    val authorizationUrl: AuthUrl.Authorization,
    val revocationUrl: AuthUrl.Revocation?,
    val tokenUrl: AuthUrl.Token,
    val clientId: ClientId,
    val editionsDownloadToken: EditionsDownloadToken,
    val flow: Flow,
    val scope: Scope,
    val shouldUseNonce: Boolean,
    val usernameSource: Pair<UsernameToken, List<UsernamePathElement>>?,
    val extraParameters: Map<ExtraParameterName, ExtraParameterValue>,
    val consentExtraParameters: ConsentExtraParameters,
    val oldAuthenticationAlert: OldAuthenticationAlert?,
) {

    companion object {
        /**
         * Every early return inside the run blocks leaves parse itself, so a single bad required
         * field discards the whole config. Malformed URL strings reach java.net.URL, which throws
         * instead of returning null.
         */
        fun parse(json: JSONObject): OAuth2Config? {
            val flow = run {
                val flowJson = json.optJSONObject("flow") ?: run {
                    Log.warn { "Flow missing" }
                    return null
                }
                val type = flowJson.optStringOrNull("type") ?: run {
                    Log.warn { "Flow type missing: $flowJson" }
                    return null
                }
                // Only "pkce" and "authorization_code" are accepted; any other type returns null
                // without a log line, while the second type also needs "client_secret".
                when (type) {
                    "pkce" -> Flow.Pkce
                    "authorization_code" -> {
                        val clientSecret = flowJson.optStringOrNull("client_secret") ?: run {
                            Log.warn { "Client secret missing missing: $flowJson" }
                            return null
                        }
                        Flow.AuthorizationCode(
                            AuthorizationCodeFlow(
                                clientSecret = ClientSecret(clientSecret),
                            )
                        )
                    }
                    else -> return null
                }
            }
            val authorizationUrl = json.optStringOrNull("authorization_url")
                ?.let { AuthUrl.Authorization(URL(it)) }
                ?: run {
                    Log.warn { "Authorization URL missing" }
                    return null
                }
            val clientId = json.optStringOrNull("client_id")
                ?.let { ClientId(it) }
                ?: run {
                    Log.warn { "Client id missing" }
                    return null
                }
            val scope = json.optStringOrNull("scope")
                ?.let { Scope(it) }
                ?: run {
                    Log.warn { "Scope missing" }
                    return null
                }
            val tokenUrl = json.optStringOrNull("token_url")
                ?.let { AuthUrl.Token(URL(it)) }
                ?: run {
                    Log.warn { "Token URL missing" }
                    return null
                }
            // An absent key defaults to ACCESS, but a present value must equal "access" or "id"
            // exactly; for example "refresh" makes parse return null.
            val editionsDownloadToken = when (val editionsDownloadTokenRaw = json.optStringOrNull("editions_download_token")) {
                null -> EditionsDownloadToken.ACCESS
                else -> EditionsDownloadToken.entries.firstOrNull { it.value == editionsDownloadTokenRaw }
                    ?: run {
                        Log.warn { "Invalid Editions download token: $editionsDownloadTokenRaw" }
                        return null
                    }
            }
            // Optional: an absent key gives null, but a present malformed URL still throws.
            val revocationUrl = json.optStringOrNull("revocation_url")?.let {
                AuthUrl.Revocation(URL(it))
            }
            // org.json returns false when the key is absent or not a boolean.
            val shouldUseNonce = json.optBoolean("should_use_nonce")
            // An absent "username" object yields null silently; a present but incomplete one logs
            // a warning and also yields null, and parsing continues either way.
            val usernameSource = json.optJSONObject("username")
                ?.let { json ->
                    val token = json.optStringOrNull("token")?.let {
                        UsernameToken.entries.firstOrNull { entry -> entry.value == it }
                    }
                    val path = json.optJSONArray("path")?.let {
                        UsernamePathElement.parse(it)
                    }
                    // Both parts are needed; an empty path array still counts as valid because
                    // UsernamePathElement.parse returns an empty list for it.
                    val result = if (token != null && path != null) {
                        token to path
                    } else null
                    if (result == null) {
                        Log.warn { "Failed to parse oauth2.username: must contain token (string) and path (array of strings/ints)" }
                    }
                    result
                }
            // Keeps only object entries with type "fixed" and a string "value". For example,
            // {"prompt":{"type":"fixed","value":"login"}} maps "prompt" to "login". Entries
            // without a type or value are dropped silently, and only unknown types are logged.
            val extraParameters = json.optJSONObject("extra_parameters")?.let { json ->
                json.keys().asSequence().mapNotNull { key ->
                    json.optJSONObject(key)?.let { value ->
                        val type = value.optStringOrNull("type") ?: return@let null
                        when (type) {
                            "fixed" -> {
                                val name = ExtraParameterName(key)
                                val fixedValue = value.optStringOrNull("value") ?: return@let null
                                name to ExtraParameterValue(fixedValue)
                            }
                            else -> {
                                Log.warn { "Unknown type: $type" }
                                return@let null
                            }
                        }
                    }
                }.toMap()
            } ?: emptyMap()
            // For each key whose value is an object, the "true" and "false" sub-objects become the
            // consent and no-consent maps; a missing sub-object gives an empty map, and a
            // non-object key is dropped.
            val consentExtraParameters = json.optJSONObject("consent_extra_parameters")?.let { json ->
                json.keys().asSequence().mapNotNull { key ->
                    json.optJSONObject(key)?.let { value ->
                        ConsentKeyExtraParameters(
                            hasConsent = (value.optJSONObject("true")?.let { json ->
                                json.keys().asSequence().associateWith { json.optString(it) }
                            }) ?: emptyMap(),
                            noConsent = (value.optJSONObject("false")?.let { json ->
                                json.keys().asSequence().associateWith { json.optString(it) }
                            }) ?: emptyMap(),
                        )
                    }?.let { key to it }
                }.toMap()
            } ?: emptyMap()
            val consentExtraParametersNew = ConsentExtraParameters(consentExtraParameters)
            // Each title is optional, so the alert can exist with all four fields null.
            val oldAuthenticationAlert = json.optJSONObject("old_authentication_alert")?.let {
                OldAuthenticationAlert(
                    closeButtonTitle = it.optStringOrNull("close_title"),
                    logInButtonTitle = it.optStringOrNull("log_in_title"),
                    message = it.optStringOrNull("message"),
                    title = it.optStringOrNull("title"),
                )
            }
            return OAuth2Config(
                authorizationUrl = authorizationUrl,
                revocationUrl = revocationUrl,
                tokenUrl = tokenUrl,
                clientId = clientId,
                editionsDownloadToken = editionsDownloadToken,
                flow = flow,
                scope = scope,
                shouldUseNonce = shouldUseNonce,
                usernameSource = usernameSource,
                extraParameters = extraParameters,
                consentExtraParameters = consentExtraParametersNew,
                oldAuthenticationAlert = oldAuthenticationAlert,
            )
        }
    }

    /**
     * Sealed so that an authorization, revocation or token URL cannot be passed where another kind
     * is expected, even though all three hold a plain URL.
     */
    sealed interface AuthUrl {
        val url: URL

        data class Authorization(override val url: URL) : AuthUrl
        data class Revocation(override val url: URL) : AuthUrl
        data class Token(override val url: URL) : AuthUrl
    }

    data class ClientId(val value: String)

    data class Scope(val value: String)

    /**
     * Pkce holds no data, while AuthorizationCode carries the client secret required during
     * parsing.
     */
    sealed class Flow {
        data class AuthorizationCode(val authorizationCodeFlow: AuthorizationCodeFlow) : Flow()
        data object Pkce : Flow()
    }

    sealed class UsernamePathElement {
        data class Index(val index: Int) : UsernamePathElement()
        data class Key(val key: String) : UsernamePathElement()

        companion object {
            /**
             * Converts a JSON array into key and index steps, for example ["data", 0, "name"]
             * becomes Key("data"), Index(0), Key("name"). Any element that is neither a String nor
             * an Int logs a warning and rejects the whole path.
             */
            fun parse(json: JSONArray): List<UsernamePathElement>? {
                return mutableListOf<UsernamePathElement>().apply {
                    for (i in 0 until json.length()) {
                        // Integral JSON numbers that org.json reads as Integer match Int; a
                        // decimal such as 1.5 or a value read as Long does not, and so fails.
                        when (val v = json[i]) {
                            is String -> add(Key(v))
                            is Int -> add(Index(v))
                            else -> {
                                Log.warn { "Invalid path element: $v" }
                                return null
                            }
                        }
                    }
                }
            }
        }
    }

    data class AuthorizationCodeFlow(
        val clientSecret: ClientSecret,
    )

    data class ClientSecret(val value: String)

    data class ExtraParameterName(val value: String)

    data class ExtraParameterValue(val value: String)

    data class ConsentExtraParameters(
        val keyParameters: Map<String, ConsentKeyExtraParameters>,
    )

    data class ConsentKeyExtraParameters(
        val hasConsent: Map<String, String>,
        val noConsent: Map<String, String>,
    )

    /**
     * Lookup in parse compares the JSON string against value, not against the enum name.
     */
    enum class EditionsDownloadToken(val value: String) {
        ACCESS("access"),
        ID("id"),
    }

    /**
     * Matched against "username.token" by value; an unmatched string leaves the token null, which
     * makes the username source null.
     */
    enum class UsernameToken(val value: String) {
        ACCESS("access"),
        ID("id"),
    }

    /**
     * Display strings for an alert; whether it is shown depends on code outside this class.
     */
    data class OldAuthenticationAlert(
        val closeButtonTitle: String?,
        val logInButtonTitle: String?,
        val message: String?,
        val title: String?,
    )
}
