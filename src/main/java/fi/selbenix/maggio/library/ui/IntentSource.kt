package fi.selbenix.maggio.library.ui

/**
 * Where an intent that opens the library came from; carried as the "intent-source" extra.
 */
enum class IntentSource {
    NOTIFICATION,
    UNIVERSAL_LINK,
}
