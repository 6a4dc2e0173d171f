/*
 * Describes a top bar button by its identifier, icon asset and color group.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.ui.TopBarButtonId

interface TopBarButton {
    val id: TopBarButtonId

    val iconAsset: String

    val colorGroup: ColorGroup
}
