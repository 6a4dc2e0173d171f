package fi.selbenix.maggio.library.login.oauth2

/** Tags an [OAuth2Token] with the kind of token it holds. */
sealed interface OAuth2TokenType {
    object Access : OAuth2TokenType
    object Id : OAuth2TokenType
    object Refresh : OAuth2TokenType
}
