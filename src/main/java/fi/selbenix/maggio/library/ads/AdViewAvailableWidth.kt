/*
 * Width input for an ad view: either a preload request or a concrete available width.
 */
package fi.selbenix.maggio.library.ads

sealed interface AdViewAvailableWidth {
    data object Preload: AdViewAvailableWidth
    data class CalculateWidth(val availableWidth: Double): AdViewAvailableWidth
}
