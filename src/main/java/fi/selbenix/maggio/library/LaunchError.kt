package fi.selbenix.maggio.library

/** Why the start failed, as the code that the launch screen shows. */
enum class LaunchError(val code: String) {
    UNKNOWN("unknown"),
    USER_TOKEN("user_token"),
}
