/*
 * Holds an OAuth2 token endpoint reply, with Gson mapping its snake_case JSON fields onto typed
 * token wrappers.
 */
package fi.selbenix.maggio.library.login.oauth2

import com.google.gson.annotations.SerializedName

/**
 * Id and refresh tokens are nullable because a reply may leave them out.
 */
data class AccessTokenResponse(
    @SerializedName("access_token")
    val accessToken: OAuth2Token<OAuth2TokenType.Access>,
    @SerializedName("expires_in")
    val expiresIn: Int,
    @SerializedName("id_token")
    val idToken: OAuth2Token<OAuth2TokenType.Id>?,
    @SerializedName("refresh_token")
    val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?,
)
