package fi.selbenix.maggio.library.login.authentication

/**
 * Which web flow the app opened in the browser (kept under "OauthSessionType" until the redirect
 * back to the app arrives): signing in or registering.
 */
enum class OauthSessionType {
    LOGIN,
    REGISTRATION,
}
