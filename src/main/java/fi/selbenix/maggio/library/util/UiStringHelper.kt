package fi.selbenix.maggio.library.util

import android.content.Context
import fi.selbenix.maggio.library.UserProfile

/**
 * Texts of the UI that the app config can set.
 */
object UiStringHelper {
    /**
     * The title of the settings group that holds the sign-in buttons: the app config's
     * "sign_in_title", or none when the config sets none.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getSignInTitle(context: Context, userProfile: UserProfile): String? = userProfile.appConfig?.signInTitle
}
