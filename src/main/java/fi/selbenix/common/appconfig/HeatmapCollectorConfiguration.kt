/*
 * Serializable config holding a single enabled flag for the heatmap collector.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.Serializable

@Serializable
data class HeatmapCollectorConfiguration(val enabled: Boolean)
