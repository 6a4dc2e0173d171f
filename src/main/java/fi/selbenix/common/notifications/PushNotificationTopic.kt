/*
 * Describes a push notification topic decoded from JSON by either Gson or kotlinx.serialization.
 * autoEnable reads a missing or null auto_enable as false.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushNotificationTopic(
    @SerializedName("id") val id: String,
    @SerialName("auto_enable") @SerializedName("auto_enable") private val _autoEnable: Boolean? = false,
    @SerializedName("name") val name: String? = null,
    @SerializedName("description") val description: String? = null,
) {
    val autoEnable: Boolean get() = _autoEnable ?: false
}
