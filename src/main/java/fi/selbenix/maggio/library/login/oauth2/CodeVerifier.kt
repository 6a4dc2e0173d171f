package fi.selbenix.maggio.library.login.oauth2

internal data class CodeVerifier(val value: String = generateCodeVerifier()) {
    /**
     * Computed once at construction, so the challenge always matches this value.
     */
    val challenge = generateCodeChallenge(value)
}
