/*
 * Reads and writes push notification preferences kept on the user profile: one global switch for
 * user-visible notifications, plus per-topic overrides that fall back to each configured topic's
 * autoEnable flag.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

class PushNotificationSettings(
  private val userProfile: UserProfile,
  private val pushNotificationConfig: PushNotificationsConfiguration,
) {

  private fun topicWithIdentifier(identifier: String) =
    pushNotificationConfig.topics.firstOrNull { topic -> topic.id == identifier }

  var areUserVisiblePushNotificationsEnabled: Boolean
    get() = userProfile.areUserVisiblePushNotificationsEnabled
    set(value) {
      userProfile.areUserVisiblePushNotificationsEnabled = value
    }

  fun isTopicEnabled(identifier: String): Boolean {
    val topic = topicWithIdentifier(identifier) ?: return false

    // A stored override takes precedence over the config default, but an identifier missing from
    // the config yields false even if an override exists for it.
    return userProfile.pushTopicEnableOverrides?.get(topic.id)
      ?: topic.autoEnable
  }

  fun setTopicEnabled(identifier: String, enabled: Boolean) {
    val overrides = userProfile.pushTopicEnableOverrides?.toMutableMap()
      ?: mutableMapOf()
    // Writes an override for any identifier without checking the config, then assigns the whole
    // updated copy back to the profile.
    overrides[identifier] = enabled
    userProfile.pushTopicEnableOverrides = overrides
  }
}
