/*
 * Holds push notification settings decoded from JSON by either Gson or kotlinx.serialization,
 * since each property names its key for both libraries. The nested permission request and the
 * topics list decode as their own types, and the launch-permission flag is read through a getter
 * that turns null into false.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.UrlSerializer
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only topics lacks SerialName; kotlinx then uses the property name, which already matches its
 * key.
 */
@Serializable
data class PushNotificationsConfiguration(
        @SerializedName("push_app_id")
        @SerialName("push_app_id")
        val appId: String,
        @SerializedName("registration_url")
        @Serializable(UrlSerializer::class)
        @SerialName("registration_url")
        val registrationUrl: URL,
        @SerializedName("topics_description")
        @SerialName("topics_description")
        val topicsDescription: String,
        @SerializedName("topics_title")
        @SerialName("topics_title")
        val topicsTitle: String?,
        @SerializedName("topics")
        val topics: List<PushNotificationTopic>,
        @SerializedName("permission_request")
        @SerialName("permission_request")
        val permissionRequest: PushNotificationsPermissionRequest?,
        @SerializedName("request_permission_on_launch")
        @SerialName("request_permission_on_launch")
        val _requestPermissionOnLaunch: Boolean?,
        @SerializedName("asset_name")
        @SerialName("asset_name")
        val assetName: String?
) {
    /**
     * Recomputed on each access, so a null stored flag always reads as false.
     */
    val requestPermissionOnLaunch get() = _requestPermissionOnLaunch ?: false
}
