package fi.selbenix.maggio.library.login.oauth2

/** The stored tokens after a login, refresh or logout; each is null when not stored. */
data class OAuth2Credentials(
    val accessToken: OAuth2Token<OAuth2TokenType.Access>?,
    val idToken: OAuth2Token<OAuth2TokenType.Id>?,
    val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?,
)
