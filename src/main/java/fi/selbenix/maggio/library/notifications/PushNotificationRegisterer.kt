/*
 * Keeps the server's push registration in step with the Firebase token stored in preferences and
 * the set of active topics. Construction seeds the topic list from config and wires two triggers,
 * user-profile token changes and login credential changes, both of which call
 * updateRegistrationIfNeeded. That method compares the fresh token and topics with the in-memory
 * copies, reports changes to analytics, updates the copies and, when the app is in the foreground
 * or the token changed, calls registerToken. registerToken debounces by cancelling the previous
 * job and waiting one second before building the JSON body and sending it.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Log
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.common.utils.areNotificationsEnabled
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.sendNotificationsSubscriptionStatus
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.disposables.CompositeDisposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers the stored Firebase token and the active topics through the notification request handler.
 */
class PushNotificationRegisterer(
    private val context: Context,
    private val userProfile: UserProfile,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider,
    private val preferences: SharedPreferences,
    private val notificationRequestHandler: NotificationRequestHandler,
    val appInstallIdentifier: AppInstallIdentifier,
    private val scope: CoroutineScope
) {
    /**
     * Holds the pending delayed registration, so only the last of several calls made within one
     * second reaches the request handler.
     */
    private var registerDebounceJob: Job? = null
    /**
     * Owns the tokenObservable subscription made in init.
     */
    private val disposeBag = CompositeDisposable()
    private val applicationLifecycle = ApplicationLifecycle(null, true)

    /**
     * Once set, sendInitialStatusIfNotSent does nothing, so the initial analytics status goes out
     * at most once per instance.
     */
    private var initialStatusSentToAnalytics = false
    private val oAuth2LoginManager = Provider.asyncOptionalSingle { it.oauth2LoginManager }

    /**
     * Seeded from the same key updateRegistrationIfNeeded reads, so the first update counts as a
     * token change only if the stored token was rewritten after construction.
     */
    private var currentToken = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
    /**
     * Compared with the freshly computed topics on each update to detect changes.
     */
    private var currentActiveTopics: List<String> = emptyList()

    init {
        // With no config at construction the list stays empty, so the first configured update sees
        // any active topics as a change.
        pushNotificationConfigProvider.pushNotificationConfig?.let {
            currentActiveTopics = it.currentActiveTopicsFromConfig()
        }

        // distinctUntilChanged keeps repeated equal token values from triggering another
        // registration pass.
        userProfile.tokenObservable
            .distinctUntilChanged()
            .subscribeBy { updateRegistrationIfNeeded() }
            .disposeIn(disposeBag)

        // The login manager is resolved asynchronously; if it is absent, credential changes are
        // not observed at all.
        launchWithOuterScope(scope) {
            oAuth2LoginManager.valueOrNull()?.value?.let { loginManager ->
                loginManager.credentialsDidChangeFlow.onEach {
                    updateRegistrationIfNeeded()
                }.launchIn(scope)
            }
        }
    }

    /**
     * With assetName set, only auto-enabled topics with no name are active, ignoring user
     * settings; for example topics A (autoEnable, no name) and B (autoEnable, name set) give [A].
     * Otherwise a topic is active when the user enabled it and it is either unnamed or
     * user-visible notifications are enabled.
     */
    private fun PushNotificationsConfiguration.currentActiveTopicsFromConfig(): List<String> =
        if (assetName != null) {
            topics.mapNotNull { if (it.autoEnable && it.name == null) it.id else null }
        } else {
            val pushNotificationSettings = PushNotificationSettings(userProfile, this)
            val areUserVisiblePushNotificationsEnabled =
                pushNotificationSettings.areUserVisiblePushNotificationsEnabled
            topics.mapNotNull {
                if (pushNotificationSettings.isTopicEnabled(it.id) &&
                    (it.name == null || areUserVisiblePushNotificationsEnabled)) {
                    it.id
                } else {
                    null
                }
            }
        }

    /**
     * Prefers the sub claim of the OAuth2 id token; with no login manager, no id token or a token
     * that fails to parse (logged as a warning), it falls back to userProfile.externalUserId.
     */
    private suspend fun externalUserId(): String? {
        val idToken = oAuth2LoginManager.valueOrNull()?.value?.idToken()
        val externalUserId = try {
            idToken?.let { Jwt(it).sub }
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
        return externalUserId ?: userProfile.externalUserId
    }

    private fun registerToken(
        token: String?,
        senderId: String,
        appIdentifier: String,
        userAgent: String?,
        topicIds: List<String>,
        version: String,
        notificationRequestHandler: NotificationRequestHandler,
        externalUserId: String?,
        authorizationToken: String?,
        areNotificationsEnabled: Boolean
    ) {
        // Cancelling the earlier job during its delay drops that registration entirely.
        registerDebounceJob?.cancel()
        registerDebounceJob = launchWithOuterScope(scope) {
            // Debounce: a newer registration cancels this one during the delay
            delay(1000L)
            val tokenParams = JSONObject()

            // A JSONException aborts this registration without sending anything.
            try {
                tokenParams.put("app_id", appIdentifier)
                tokenParams.put("app_install_id", appInstallIdentifier.id)
                tokenParams.put("firebase_registration_id", token)
                tokenParams.put("firebase_sender_id", senderId)
                // Optional fields are left out of the body rather than sent as null.
                if (userAgent != null) tokenParams.put("user_agent", userAgent)
                tokenParams.put("topics", JSONArray(topicIds))
                tokenParams.put("version", version)
                if (externalUserId != null) tokenParams.put("external_user_id", externalUserId)
                tokenParams.put("notifications_enabled", areNotificationsEnabled)
            } catch (e: JSONException) {
                Log.error(e)
                return@launchWithOuterScope
            }

            Log.info("Registering push notification topics '" + topicIds + "' for token '" + token + "'")
            notificationRequestHandler.registerToken(tokenParams, authorizationToken)
        }
    }

    /**
     * Exceptions from the analytics call are logged and swallowed, and the flag is set even when
     * there is no token, so a missing token means no initial status is ever sent here.
     */
    private fun sendInitialStatusIfNotSent() {
        if (!initialStatusSentToAnalytics) {
            currentToken?.let {
                try {
                    sendNotificationsSubscriptionStatus(it, currentActiveTopics.toTypedArray())
                } catch (e: Exception) {
                    Log.error("Error sending notification subscription status: ${e.message}")
                }
            }
            initialStatusSentToAnalytics = true
        }
    }

    /**
     * Registers the current token and topics when they have changed or the app is in the foreground.
     */
    fun updateRegistrationIfNeeded() = launchWithOuterScope(scope) {
        // Runs before the in-memory state is replaced below, so the initial status reflects the
        // values held before this update.
        sendInitialStatusIfNotSent()

        // Nothing to do if push notifications are not configured
        val pushNotificationConfig = pushNotificationConfigProvider.pushNotificationConfig
            ?: return@launchWithOuterScope

        // Read the current token and the topics we should register to
        val token = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
        val appId = pushNotificationConfig.appId
        val userAgent = UserAgent.getUserAgent(context)
        val version = Librarian.getBuildVersion(context)
        val senderId = context.getString(R.string.gcm_defaultSenderId)
        val topics = pushNotificationConfig.currentActiveTopicsFromConfig()

        val hasTokenChanged = currentToken != token

        // Check whether there have been any changes that we need to update to the server
        val hasChanged = when {
            hasTokenChanged -> true
            currentActiveTopics != topics -> true
            else -> false
        }

        val externalUserId = externalUserId()
        val authorizationToken = userProfile.distfreeToken

        // Update in-app values
        currentToken = token
        currentActiveTopics = topics

        // Analytics is told only about actual changes, and only when a token exists.
        if (token != null && hasChanged) {
            sendNotificationsSubscriptionStatus(token, topics.toTypedArray())
        }

        // In the foreground every call registers, even with nothing changed; in the background
        // only a token change does, so a background run where only the topics changed sends
        // nothing to the server.
        if ((!applicationLifecycle.appInBackground || hasTokenChanged) && token != null) {
            registerToken(
                token,
                senderId,
                appId,
                userAgent,
                topics,
                version,
                notificationRequestHandler,
                externalUserId,
                authorizationToken,
                areNotificationsEnabled(context)
            )
        }
    }
}
