/*
 * Immutable holder for the reader's colour settings, carrying one ColorGroup for the active spread
 * tint.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

data class ReaderColorConfiguration(
    val activeSpreadTintColor: ColorGroup
)
