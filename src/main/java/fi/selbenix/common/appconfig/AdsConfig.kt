/*
 * Reads the richie_app_id JSON field into the nullable ads identifier declared by SdkConfig.
 */
package fi.selbenix.common.appconfig

import android.annotation.SuppressLint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SuppressLint("UnsafeOptInUsageError")
@Serializable
internal data class AdsConfig(
    @SerialName("richie_app_id")
    override val adsIdentifier: String?,
) : SdkConfig
