package fi.selbenix.common.appconfig

import android.annotation.SuppressLint

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field carries both Gson and kotlinx names for the same key, so either library reads the
 * same JSON. Thresholds count days, and none has a default.
 */
@Serializable
@SuppressLint("UnsafeOptInUsageError")
data class InAppUpdateConfig(
    /**
     * If in-app update should be activated
     */
    @SerializedName("enabled")
    @SerialName("enabled")
    val isEnabled: Boolean,

    /**
     * Threshold in days for a flexible update
     */
    @SerializedName("flexible_update_threshold_days")
    @SerialName("flexible_update_threshold_days")
    val flexibleUpdateThreshold: Int,

    /**
     * Threshold in days for an immediate update
     */
    @SerializedName("immediate_update_threshold_days")
    @SerialName("immediate_update_threshold_days")
    val immediateUpdateThreshold: Int,
)
