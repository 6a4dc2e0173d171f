/*
 * Carries a top bar button's id, icon asset name and color group as the properties of
 * TopBarButton.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.ui.TopBarButtonId

data class ButtonConfig(
    override val id: TopBarButtonId,
    override val iconAsset: String,
    override val colorGroup: ColorGroup,
) : TopBarButton
