package fi.selbenix.common.notifications

/** The data keys that a kind of push notification reads. */
interface PushNotificationDataHandlerDataKeyProvider {
    val dataKeys: List<String>
}
