/*
 * Pairs a verifier with its challenge, computed once at construction.
 */
package fi.selbenix.maggio.library.login.oauth2

internal data class CodeVerifier(val value: String = OAuth2LoginSessionKt.generateCodeVerifier()) {
    val challenge = OAuth2LoginSessionKt.generateCodeChallenge(value)
}
