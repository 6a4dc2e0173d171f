package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.login.oauth2.OAuth2Credentials

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Notify access token flow about the latest access token, if available.
 */
public suspend fun emitAccessToken(
    tokenFlow: MutableSharedFlow<String?>,
    credentials: OAuth2Credentials
) {
    // With no access token this emits null; emit may suspend until the flow can accept the value.
    tokenFlow.emit(credentials.accessToken?.raw)
}
