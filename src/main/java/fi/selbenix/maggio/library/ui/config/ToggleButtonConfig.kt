/*
 * Implements TopBarButton with an id, icon asset and color group, plus separate button configs for
 * selected and unselected states.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.ui.TopBarButtonId

public data class ToggleButtonConfig(
    override val id: TopBarButtonId,
    override val iconAsset: String = "",
    override val colorGroup: ColorGroup = ColorGroup(0),
    val selected: ButtonConfig,
    val unselected: ButtonConfig
) : TopBarButton
