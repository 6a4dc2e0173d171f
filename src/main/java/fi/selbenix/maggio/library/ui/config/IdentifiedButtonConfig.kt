/*
 * Describes a top-bar button with an optional link, title and share field. Unless another id is
 * passed, its id is a Custom id built from name.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.ui.TopBarButtonId

data class IdentifiedButtonConfig(
    val name: String,
    val url: String?,
    val title: String?,
    val shareUrlField: String?,
    override val iconAsset: String,
    override val colorGroup: ColorGroup,
    override val id: TopBarButtonId = TopBarButtonId.Custom(name),
) : TopBarButton
