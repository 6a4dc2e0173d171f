/*
 * Mediates between the settings screen and PushNotificationSettings. Each toggle is reported to
 * analytics and stored, followed by a registration update on the notifications manager. A freshly
 * built view model is then pushed to the single listener. The view model lists only configured
 * topics with a non-empty name, each carrying its effective enabled state and whether the master
 * switch is on.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.analytics.onMasterSwitchChange
import fi.selbenix.maggio.library.analytics.onTopicDidChangeSelection
import fi.selbenix.maggio.library.notifications.NotificationsManager

class PushNotificationSettingsInteractor(
  private val notificationsManager: NotificationsManager,
  private val pushSettings: PushNotificationSettings,
  private val pushNotificationConfig: PushNotificationsConfiguration,
) {

  interface Listener {
    fun onViewModelUpdate(viewModel: ViewModel)
  }

  data class ViewModel(
    val masterSwitchOn: Boolean,
    val topicsDescription: String,
    val topics: List<Topic>,
  )

  data class Topic(
    val id: String,
    val name: String,
    val description: String?,
    val checked: Boolean,
    val enabled: Boolean,
  )

  /**
   * Only one listener is held, and addListener replaces any previous one.
   */
  private var listener: Listener? = null

  private fun postViewModelUpdate() {
    listener?.onViewModelUpdate(viewModel())
  }

  private fun updateRegistration() {
    notificationsManager.updateRegistration()
  }

  fun addListener(listener: Listener) {
    this.listener = listener

    postViewModelUpdate()
  }

  /**
   * The value is stored before updateRegistration and before the view model is rebuilt, so both
   * run after the change.
   */
  fun setMasterSwitchEnabled(enabled: Boolean) {
    onMasterSwitchChange(enabled)
    pushSettings.areUserVisiblePushNotificationsEnabled = enabled

    updateRegistration()
    postViewModelUpdate()
  }

  fun setTopicEnabled(identifier: String, enabled: Boolean) {
    onTopicDidChangeSelection(identifier, enabled)
    pushSettings.setTopicEnabled(identifier, enabled)

    updateRegistration()
    postViewModelUpdate()
  }

  fun viewModel(): ViewModel {
    val areUserVisiblePushNotificationsEnabled = pushSettings.areUserVisiblePushNotificationsEnabled

    // Dropping unnamed topics makes the name!! below non-null; for example, topics named "News",
    // "" and null yield a single row.
    val topics = pushNotificationConfig.topics
      .filter { !it.name.isNullOrEmpty() }
      .map { topic ->
        Topic(
          topic.id,
          topic.name!!,
          topic.description,
          pushSettings.isTopicEnabled(topic.id),
          areUserVisiblePushNotificationsEnabled,
        )
      }
    return ViewModel(
      areUserVisiblePushNotificationsEnabled,
      pushNotificationConfig.topicsDescription,
      topics,
    )
  }
}
