package fi.selbenix.maggio.library.login.oauth2

/**
 * A raw token string tagged with its token type, e.g. `OAuth2Token<OAuth2TokenType.Refresh>`.
 */
data class OAuth2Token<Type : OAuth2TokenType>(val raw: String)
