/*
 * Runs an OAuth2 PKCE authorization code login and refreshes tokens with a refresh token. login
 * stores a suspended continuation and opens the authorization URL. handleRedirect then takes that
 * continuation, trades the returned code for tokens at the token URL, checks the nonce when one
 * was sent, and resumes login with the response or the error. The session's code verifier is made
 * once and shared by the authorization URL and the token request, and the nonce is set while the
 * URL is built. handleRedirect does nothing unless login was called first on the same instance.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.content.Context
import android.net.Uri
import com.google.gson.GsonBuilder
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.UrlAsyncFactoryInterface
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.OAuth2Config
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * A full login session work flow specifically for the PKCE authorization
 * code flow. It makes the correct authorization URL, processes the redirect URL and
 * then requests the access token from the server using the authorization code.
 *
 * @param config A set of configuration params used when building the authorization URL and the token request.
 * @param urlScheme The URL scheme used to build the redirect URL. Supplied by the caller.
 * @param privacyPolicyConsent Optional consent source used to add consent-dependent parameters to the requests.
 * @param nonceFactory is used to create the nonce.
 * @param codeVerifierFactory is used to create the PKCE code verifier.
 */
class OAuth2LoginSession(
    private val config: OAuth2Config,
    private val urlScheme: String,
    private val urlFactory: UrlAsyncFactoryInterface,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val nonceFactory: () -> String = { UUID.randomUUID().toString() },
    codeVerifierFactory: () -> String = { OAuth2LoginSessionKt.generateCodeVerifier() }
) {
    // The registered OAuth2TokenDeserializer is what turns token fields in JSON responses into
    // OAuth2Token values.
    private val gson = GsonBuilder()
        .registerTypeAdapter(OAuth2Token::class.java, OAuth2TokenDeserializer())
        .create()
    // Made once per session, so the challenge in the authorization URL and the raw value in the
    // token request come from the same verifier, and a repeated login on this instance reuses it.
    private val codeVerifier = CodeVerifier(codeVerifierFactory())
    // Stays null unless shouldUseNonce is set; handleRedirect checks the ID token only when this
    // is non-null.
    private var nonce: String? = null
    // Holds the suspended login until handleRedirect takes it and sets this back to null.
    private var continuation: CancellableContinuation<AccessTokenResponse>? = null

    // For each consent key, exactly one of the two sets is appended: hasConsent when consent is
    // granted, otherwise noConsent. With no consent source, nothing is added.
    private fun addConsentParameters(builder: Uri.Builder) {
        val consent = privacyPolicyConsent ?: return

        for ((requiredKey, params) in config.consentExtraParameters.keyParameters) {
            if (consent.hasPrivacyConsentForKey(requiredKey)) {
                for ((key, value) in params.hasConsent) {
                    builder.appendQueryParameter(key, value)
                }
            } else {
                for ((key, value) in params.noConsent) {
                    builder.appendQueryParameter(key, value)
                }
            }
        }
    }

    // Consent and extra parameters are appended after the standard ones, and appendQueryParameter
    // adds rather than replaces, so a repeated name appears twice in the URL.
    private fun makePkceAuthorizationUrl(): String {
        val builder = config.authorizationUrl.url.toAndroidUri().buildUpon()
        builder.appendQueryParameter("response_type", "code")
        builder.appendQueryParameter("code_challenge", codeVerifier.challenge)
        builder.appendQueryParameter("code_challenge_method", "S256")
        builder.appendQueryParameter("client_id", config.clientId.value)
        builder.appendQueryParameter("redirect_uri", makeRedirectUrl())
        builder.appendQueryParameter("scope", config.scope.value)

        addConsentParameters(builder)

        for ((key, value) in config.extraParameters) {
            builder.appendQueryParameter(key.value, value.value)
        }
        if (config.shouldUseNonce) {
            // A fresh nonce is made each time the URL is built and replaces any earlier one, so
            // only the latest login's nonce is checked.
            nonce = nonceFactory()
            builder.appendQueryParameter("nonce", nonce)
        }

        return builder.build().toString()
    }

    private fun makeRedirectUrl(): String {
        val redirectUri = Uri.parse("$urlScheme://oauth/login")
        return redirectUri.toString()
    }

    // Uri.Builder serves only to encode the form body, which encodedQuery returns as
    // "grant_type=authorization_code&client_id=…". The body is sent as UTF-8 bytes in a POST.
    private fun makePkceTokenRequest(code: String): UrlDownloadRequest {
        val builder = Uri.Builder()
        builder.appendQueryParameter("grant_type", "authorization_code")
        builder.appendQueryParameter("client_id", config.clientId.value)
        builder.appendQueryParameter("code_verifier", codeVerifier.value)
        builder.appendQueryParameter("code", code)
        builder.appendQueryParameter("redirect_uri", makeRedirectUrl())

        addConsentParameters(builder)

        val query = builder.build().encodedQuery
        if (query == null) {
            error("Failed to encode query")
        }

        return UrlDownloadRequest(
            url = config.tokenUrl.url,
            method = URLDownload.RequestMethod.POST,
            headers = mapOf(
                "Content-Type" to "application/x-www-form-urlencoded"
            ),
            bytesToUpload = query.toByteArray(Charsets.UTF_8)
        )
    }

    // Unlike the code exchange, this sends neither the code verifier nor a redirect URI, only the
    // refresh token, the client id and any consent parameters.
    private fun makeRefreshTokenRequest(refreshToken: OAuth2Token<OAuth2TokenType.Refresh>): UrlDownloadRequest {
        val builder = Uri.Builder()

        builder.appendQueryParameter("grant_type", "refresh_token")
        builder.appendQueryParameter("client_id", config.clientId.value)
        builder.appendQueryParameter("refresh_token", refreshToken.raw)

        addConsentParameters(builder)

        val query = builder.build().encodedQuery
        if (query == null) {
            error("Failed to encode query")
        }

        return UrlDownloadRequest(
            url = config.tokenUrl.url,
            method = URLDownload.RequestMethod.POST,
            headers = mapOf(
                "Content-Type" to "application/x-www-form-urlencoded"
            ),
            bytesToUpload = query.toByteArray(Charsets.UTF_8)
        )
    }

    // Returns null when Gson gives no object, for example on an empty body. Callers turn that into
    // a "No token response" error.
    private inline fun <reified T: Any> readTokenResponse(memory: UrlDownloadResponse.Memory): T? {
        return gson.fromJson(memory.bytes.toString(Charsets.UTF_8), T::class.java)
    }

    private fun startPkceAuthorizationFlow(context: Context) {
        val url = makePkceAuthorizationUrl()
        CommonIntentLauncher.openUrl(url, context)
    }

    // Runs in the caller's coroutine context with no switch to the network context, and any
    // request or parse failure reaches the caller directly.
    private suspend fun startRefreshSession(refreshToken: OAuth2Token<OAuth2TokenType.Refresh>): RefreshTokenResponse {
        val request = makeRefreshTokenRequest(refreshToken)
        val memory = urlFactory.makeMemory(request)

        return readTokenResponse<RefreshTokenResponse>(memory) ?: error("No token response")
    }

    /**
     * Call this when the login redirect is received. Exchanges the authorization code for
     * tokens and resumes the pending [login] call with the result or the failure.
     */
    suspend fun handleRedirect(uri: Uri) = withContext(CoroutineContexts.network) {
        // A redirect with no pending login is ignored. Clearing the field before the network call
        // makes a repeated redirect during the exchange return early instead of resuming twice.
        val continuation = this@OAuth2LoginSession.continuation ?: return@withContext
        this@OAuth2LoginSession.continuation = null

        // A redirect without a code, such as an error redirect, fails the pending login right
        // away.
        val code = uri.getQueryParameter("code")
        if (code == null) {
            continuation.resumeWithException(IllegalStateException("No code in redirect"))
            return@withContext
        }

        val request = makePkceTokenRequest(code)
        try {
            val memory = urlFactory.makeMemory(request)
            val response = readTokenResponse<AccessTokenResponse>(memory) ?: throw IllegalStateException("No token response")
            // The claim is read from the ID token's JWT payload and must equal the stored nonce
            // exactly. Any missing piece raises NonceException.
            val nonce = nonce
            if (nonce != null) {
                val idToken = response.idToken ?: throw NonceException("No ID token in response")
                val payload = Jwt.payload(idToken.raw) ?: throw NonceException("Error parsing payload in ID token")
                val actualNonce = payload.optStringOrNull("nonce") ?: throw NonceException("No nonce in ID token")
                if (actualNonce != nonce) {
                    throw NonceException("Nonce mismatch")
                }
            }

            continuation.resume(response)
        } catch (e: Throwable) {
            continuation.resumeWithException(e)
        }
    }

    /**
     * Start the PKCE authorization flow and wait for its completion.
     * The suspending call lasts until [handleRedirect] resumes it.
     */
    suspend fun login(context: Context): AccessTokenResponse = suspendCancellableCoroutine {
        // The continuation is stored before the browser opens, so it already exists when the
        // redirect comes back.
        continuation = it
        startPkceAuthorizationFlow(context)
    }

    /**
     * Use the Refresh token to get a new Access token.
     */
    suspend fun refresh(refreshToken: OAuth2Token<OAuth2TokenType.Refresh>): RefreshTokenResponse {
        return startRefreshSession(refreshToken)
    }

    // It extends IllegalStateException, so code that catches IllegalStateException also catches
    // nonce failures.
    class NonceException(message: String) : IllegalStateException(message)
}
