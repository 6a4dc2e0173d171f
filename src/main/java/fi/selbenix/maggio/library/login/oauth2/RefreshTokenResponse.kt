package fi.selbenix.maggio.library.login.oauth2

import com.google.gson.annotations.SerializedName

/**
 * The token endpoint's answer to a refresh_token grant: every field may be absent, and an absent
 * token keeps the stored one.
 */
data class RefreshTokenResponse(
    @SerializedName("access_token")
    val accessToken: OAuth2Token<OAuth2TokenType.Access>?,
    @SerializedName("expires_in")
    val expiresIn: Long?,
    @SerializedName("id_token")
    val idToken: OAuth2Token<OAuth2TokenType.Id>?,
    @SerializedName("refresh_token")
    val refreshToken: OAuth2Token<OAuth2TokenType.Refresh>?,
)
