/*
 * Title and message for a permission request; the keys equal the property names, so Gson and
 * kotlinx agree.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class PushNotificationsPermissionRequest(
        @SerializedName("title")
        val title: String,
        @SerializedName("message")
        val message: String
)
