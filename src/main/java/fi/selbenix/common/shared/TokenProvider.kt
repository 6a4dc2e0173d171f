/*
 * Defines how callers ask for an access token: they say why a token is needed and which feature
 * asked, and they receive the result through a callback.
 */
package fi.selbenix.common.shared

import java.util.UUID

interface TokenProvider {
    val hasToken: Boolean

    /**
     * The result comes back through the callback, not as a return value, and it may be null.
     */
    fun token(reason: RequestReason, trigger: TokenRequestTrigger, callback: (token: String?) -> Unit)

    sealed class RequestReason {
        object NoAccess : RequestReason()
        class NoEntitlements(val contentId: UUID? = null) : RequestReason()
        class NoToken(val contentId: UUID? = null) : RequestReason()
    }

    /**
     * Indicates what originated the token request.
     */
    enum class TokenRequestTrigger {
        BOOK_DOWNLOAD,
        USER_RATINGS_POST,
        USER_RATINGS_GET,
        READING_LIST_SYNC,
        READING_POSITION_OPERATION,
        READ_BOOKS_LIST_SYNC,
        EDITION_DOWNLOAD,
        RECOMMENDATIONS,
        PLAYLISTS,
        PROTECTED_AUDIO,
    }
}
