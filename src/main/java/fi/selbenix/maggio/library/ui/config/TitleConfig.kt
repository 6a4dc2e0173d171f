/*
 * Groups title font, size and color with article- and section-specific settings.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

public data class TitleConfig(
    val font: String,
    val size: Int,
    val colorGroup: ColorGroup,
    val article: ArticleConfig,
    val section: SectionConfig
)
