/*
 * Serializable response that maps each string key to its AdInfo.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import kotlinx.serialization.Serializable

@SuppressLint("UnsafeOptInUsageError")
@Serializable
data class AdInfoResponse(
    val ads: Map<String, AdInfo>,
)
