package fi.selbenix.common

/**
 * Whether this build is an alpha build, which shows the debug and development settings. The app
 * sets it at start for alpha builds; other builds leave it false.
 */
object AlphaBuildSettings {
    @JvmStatic
    var isAlphaBuild: Boolean = false
}
