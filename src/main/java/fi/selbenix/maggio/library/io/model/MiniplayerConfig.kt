/*
 * Groups nullable color groups and two font settings for the miniplayer; each FontConfig pairs a
 * font name with an integer sp size.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.appconfig.ColorGroup

data class MiniplayerConfig(
    val backgroundColor: ColorGroup?,
    val tintColor: ColorGroup?,
    val progressColor: ColorGroup?,
    val progressBarColor: ColorGroup?,
    val titleFont: FontConfig?,
    val timeFont: FontConfig?
) {
    data class FontConfig(
        val name: String,
        val sizeSp: Int
    )
}
