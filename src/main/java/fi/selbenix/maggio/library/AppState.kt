package fi.selbenix.maggio.library

/** Where the app's start stands, as StandaloneState publishes it. */
sealed class AppState {
    object Uninitialized : AppState()
    object Waiting : AppState()
    object Ok : AppState()
    object SdCardMissing : AppState()
    class RecoverableError(val errorCode: String) : AppState()
}
