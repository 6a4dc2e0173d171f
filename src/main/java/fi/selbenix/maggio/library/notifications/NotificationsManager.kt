/*
 * Coordinates push notifications: the POST_NOTIFICATIONS prompt, incoming FCM messages and launch
 * bundles, and keeping registration and the push user token in step. Message handling and
 * registration updates wait on appConfigIsAvailable, the first app config from the user profile.
 * Data payloads go through processData to the config provider's data handler, and a notification
 * payload is shown as a toast on the main thread. registerForNotificationPermissionAlert must run
 * before requestNotificationPermission can prompt; the prompt's result calls updateRegistration
 * and emits on didRequestNotificationPermission. Tokens from the request handler are saved in
 * preferences and exposed through pushUserToken.
 */
package fi.selbenix.maggio.library.notifications

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.ArrayMap
import androidx.core.content.edit
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.areNotificationsEnabled
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.rxjava.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class NotificationsManager constructor(
  private val context: Context,
  private val userProfile: UserProfile,
  private val preferences: SharedPreferences,
  private val pushNotificationConfigProvider: PushNotificationConfigProvider,
  private val toastPoster: ForegroundToastPoster,
  handler: NotificationRequestHandler,
  identifier: AppInstallIdentifier,
  private val scope: CoroutineScope,
) {

  companion object {
    /**
     * Preference flag set to true when the prompt is launched, or at construction if notifications
     * are already enabled.
     */
    internal const val KEY_PERMISSION_REQUESTED = "permission_requested"
    private const val KEY_PUSH_USER_TOKEN = "push_user_token"
  }

  private var notificationPermissionLauncher: ActivityResultLauncher<String>? = null
  /**
   * This in-memory flag is what stops repeat prompts in requestNotificationPermission, and it
   * starts false for each new instance.
   */
  private var hasAskedForNotificationPermission = false

  /**
   * Gets the same request handler that the init block listens to, so tokens from its registrations
   * reach pushUserToken.
   */
  private val registerer: PushNotificationRegisterer = PushNotificationRegisterer(
    context, userProfile, pushNotificationConfigProvider, preferences,
    handler, identifier, scope
  )

  /**
   * Same buffer policy as the token flow, so the permission callback's tryEmit never suspends.
   */
  private val permissionRequestFlow = MutableSharedFlow<Unit>(
    replay = 0,
    extraBufferCapacity = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  )
  val didRequestNotificationPermission = permissionRequestFlow.asSharedFlow()
  /**
   * Starts from the stored token, so collectors see the last known value before the server answers
   * again.
   */
  private val _pushUserToken = MutableStateFlow(preferences.getString(KEY_PUSH_USER_TOKEN, null))
  val pushUserToken = _pushUserToken.asStateFlow()

  init {
    // Permission already granted: mark it as requested so that no prompt is shown
    if (areNotificationsEnabled(context)) {
      preferences.edit {
        putBoolean(KEY_PERMISSION_REQUESTED, true)
      }
    }

    // Collected in scope. Each token is stored first and then published, so the preference and the
    // state flow agree.
    handler.didReceivePushUserToken.onEach {
      preferences.edit {
        putString(KEY_PUSH_USER_TOKEN, it)
      }
      _pushUserToken.value = it
    }.launchIn(scope)
  }

  /**
   * Waits for the app config; a null bundle is then ignored.
   */
  fun processMessage(notification: Bundle?) {
    appConfigIsAvailable.subscribeBy(onSuccess = {
      if (notification != null) {
        // Only the keys that the bundle holds: the handler tells the notification kinds apart by
        // the keys present.
        val data = ArrayMap<String, String>()
        // Example: if only "task_id" is configured and the bundle holds task_id "42" plus other
        // extras, data becomes {task_id=42}.
        for (key in listOf("task_id") + pushNotificationConfigProvider.pushNotificationDataKeys) {
          notification.getString(key)?.let { data[key] = it }
        }
        processData(data)
      }
    })
  }

  /**
   * Requests notification permission unless it has already been requested, or [force] is set.
   *
   * @param context context used to check the notification state
   */
  @JvmOverloads
  fun requestNotificationPermission(context: Context, force: Boolean = false) {
    // The launcher stays null if registration never ran, or if notifications were already enabled
    // when it ran, so no prompt is shown.
    if (notificationPermissionLauncher == null) {
      Log.warn { "Notification permission launcher has not been set." }
      return
    }
    // Below API 33 this does nothing, because notification permission is a runtime permission only
    // from Android 13.
    if (Build.VERSION.SDK_INT >= 33) {
      // Example: the first call prompts, and a second call on the same instance does nothing
      // unless force is true and notifications are still disabled.
      if (!areNotificationsEnabled(context) && (!hasAskedForNotificationPermission || force)) {
        notificationPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)

        // Remember we asked the first time by saving our preference
        preferences.edit {
          putBoolean(KEY_PERMISSION_REQUESTED, true)
        }
        hasAskedForNotificationPermission = true
      }
    }
  }

  /**
   * Each access builds a fresh Single. take(1) means only the first config counts; if the
   * observable completes empty, singleOrError fails and the onSuccess work is skipped.
   */
  private val appConfigIsAvailable: Single<Unit>
    /**
     * Emits once the app config is available; notifications are handled only after that.
     */
    get() = userProfile.appConfigObservable
      .take(1)
      .singleOrError()
      .map { }

  private fun handleNotification(notification: Map<String, String>) {
    // The provider's data handler builds the notification using the app's default channel id and
    // small icon, with LaunchActivity as its target.
    pushNotificationConfigProvider.createPushNotificationDataHandler(context).handleNotification(notification,
      R.string.default_notification_channel_id, R.drawable.issue_download_notification_small_icon,
      LaunchActivity::class.java, 0)
  }

  private fun processData(aData: Map<String, String>?) {
    if (aData == null) {
      Log.warn("Wrong data in FCM message")
      return
    }
    // The stored instance token is read here only for the warning below.
    val token = preferences.getString("push_instance_token", null)
    val taskId = aData["task_id"]

//
// WARNING!!!!
//
// *******************************************************************************************************************
// These error conditions must NEVER return early, because everything MUST still post the notification to the system!!
// *******************************************************************************************************************

    if (token == null) {
      Log.warn("No token stored available.")
    }
    if (taskId == null) {
      Log.warn("Notification id is missing from  message")
    }

    // Notification
    handleNotification(aData)
  }

  /**
   * Both the toast and the data handling run only after the app config is available; the data map
   * is passed on even when it is empty.
   */
  fun processMessage(message: RemoteMessage) {
    appConfigIsAvailable.subscribeBy(onSuccess = {
      Log.info("Received push notification: $message")

      // If a notification payload is given, show it as a toast
      processNotification(message.notification)

      // Hand the data payload on to the notification handler
      processData(message.data)
    })
  }

  // Show a toast for a notification payload when push notifications are configured
  private fun processNotification(notification: RemoteMessage.Notification?) {
    val config = pushNotificationConfigProvider.pushNotificationConfig
    // The toast is shown only when a notification payload exists and push notifications are
    // configured.
    if ((notification != null) && config != null) {
      showNotificationToast(notification)
    }
  }

  fun checkNotificationFromBundle(notification: Bundle?): Boolean {
    // Returns true only when the bundle carries a "task_id" string.
    return (notification?.getString("task_id")) != null
  }

  fun openSystemPushSettings() {
    val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
    // NEW_TASK is needed because context is not necessarily an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
    context.startActivity(intent)
  }

  fun registerForNotificationPermissionAlert(activity: AppCompatActivity) {
    if (Build.VERSION.SDK_INT >= 33 && !areNotificationsEnabled(activity)) {
      // AndroidX requires registerForActivityResult to be called before the activity is started.
      // The registration is updated whatever the user answers.
      notificationPermissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { isGranted ->
        updateRegistration()
        permissionRequestFlow.tryEmit(Unit)
      }
    }
  }

  /**
   * Deferred until the app config exists; the registerer decides whether a request is actually
   * sent.
   */
  fun updateRegistration() {
    appConfigIsAvailable.subscribeBy(onSuccess = {
      registerer.updateRegistrationIfNeeded()
    })
  }

  private fun showNotificationToast(notification: RemoteMessage.Notification) {
    // Posted to the main looper so the toast is shown on the main thread whichever thread delivers
    // the message; if the body is null, nothing is shown.
    Handler(Looper.getMainLooper()).post {
      val body = notification.body
      if (body != null) {
        toastPoster.post(body, Toast.LENGTH_LONG)
      }
    }
  }
}
