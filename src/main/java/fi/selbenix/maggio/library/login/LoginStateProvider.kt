package fi.selbenix.maggio.library.login

import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Tells whether the user is signed in, from the token that the login source emits: the OAuth2
 * access token, or the entitlements JWT where there is no OAuth2 login. Each change is passed to
 * the listeners and to [loginState]: no token to a token is LOGGED_IN, a token to none LOGGED_OUT,
 * one token to another ENTITLEMENTS_CHANGED; the same token again changes nothing.
 *
 * @param initialValue the token at construction.
 * @param loginStateFlow the login source's token changes, collected in [scope].
 * @param tokenRefreshCallback asks the login source to renew its token.
 * @param userNameGetter the signed-in user's name, read on each access of [userName].
 */
class LoginStateProvider(
    initialValue: String?,
    loginStateFlow: SharedFlow<String?>,
    private val tokenRefreshCallback: suspend () -> Unit,
    private val userNameGetter: () -> String?,
    scope: CoroutineScope,
    private val oAuth2LoginManager: OAuth2LoginManager?,
) {
    enum class LoginState {
        LOGGED_IN,
        LOGGED_OUT,
        ENTITLEMENTS_CHANGED,
    }

    interface Listener {
        fun onUserLoggedInStatusChanged(state: LoginState)
    }

    private var token: String? = initialValue
    private val listeners = mutableListOf<Listener>()
    private val loginStatePublisher = PublishSubject.create<LoginState>()

    /** Each change after subscription; the current state is not replayed. */
    val loginState: Observable<LoginState> = loginStatePublisher

    val userName: String?
        get() = userNameGetter()

    init {
        loginStateFlow.onEach { onTokenChanged(it) }.launchIn(scope)
    }

    fun isUserLoggedIn(): Boolean = token != null

    fun currentToken(): String? = token

    fun addLoginStateListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeLoginStateListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun onTokenChanged(newToken: String?) {
        val oldToken = token
        token = newToken
        val state = when {
            oldToken == newToken -> return
            oldToken == null -> LoginState.LOGGED_IN
            newToken == null -> LoginState.LOGGED_OUT
            else -> LoginState.ENTITLEMENTS_CHANGED
        }
        // A copy, so a listener may remove itself while being told.
        listeners.toList().forEach { it.onUserLoggedInStatusChanged(state) }
        loginStatePublisher.onNext(state)
    }
}
