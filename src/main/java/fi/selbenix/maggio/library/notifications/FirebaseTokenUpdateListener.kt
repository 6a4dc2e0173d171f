package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.AppLaunchLogForwarder
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.rxjava.Single

/**
 * Makes sure that the Firebase push token (the id that push registration and analytics report) is
 * stored before launch goes on. The token is stored under the key that
 * [RichiePushFirebaseMessagingService] writes when Firebase hands out a new token.
 */
class FirebaseTokenUpdateListener(
    private val preferences: SharedPreferences,
    private val launchLogListener: AppLaunchLogForwarder,
) {
    /**
     * Succeeds at once with a stored token. Otherwise the token is asked from Firebase and stored;
     * a failed request fails the Single, so that launch tries again. An app without Firebase
     * configuration has no token to wait for, and succeeds without one.
     */
    fun ensureFirebaseId(): Single<Unit> {
        val storedToken = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
        if (storedToken != null) {
            return Single.just(Unit).doOnSuccess { stepCompleted() }
        }
        // getInstance throws while no Firebase app has been initialized.
        try {
            FirebaseApp.getInstance()
        } catch (e: IllegalStateException) {
            Log.warn("Firebase is not configured, no push token")
            return Single.just(Unit).doOnSuccess { stepCompleted() }
        }
        return Single.create<String> { emitter ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token -> emitter.onSuccess(token) }
                .addOnFailureListener { exception -> emitter.tryOnError(exception) }
        }.map { token ->
            preferences.edit { putString(RichiePushFirebaseMessagingService.TOKEN_KEY, token) }
            stepCompleted()
        }
    }

    private fun stepCompleted() {
        launchLogListener.onStepCompleted(LaunchCompletedSteps.GET_FIREBASE_ID.value)
    }
}
