/*
 * Holds the settings screen configuration as read by Gson. It has an optional display block and an
 * optional list of extra button groups. The display block holds the group title font, button and
 * toggle styling looked up by string keys, and the screen colors. Both top-level fields are
 * nullable, so either JSON key may be absent.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.FontConfig
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

data class SettingsViewConfiguration(
    @SerializedName(value = "display_config")
    val displayConfig: DisplayConfig?,
    @SerializedName(value = "extra_groups")
    val extraGroups: List<SettingsViewGroup>?,
) {
    /**
     * The buttons and toggles maps use keys taken directly from the JSON. This class does not
     * check those keys against any known set.
     */
    data class DisplayConfig(
        @SerializedName(value = "groups_title_font")
        val groupsTitleFont: FontConfig,
        @SerializedName(value = "buttons")
        val buttons: Map<String, ButtonDisplayConfig>,
        @SerializedName(value = "toggles")
        val toggles: Map<String, ToggleDisplayConfig>,
        @SerializedName(value = "colors")
        val colors: Colors,
    )

    /**
     * Every color role is a ColorGroup, so each role keeps its own group of color values.
     */
    data class Colors(
        @SerializedName(value = "background")
        val background: ColorGroup,
        @SerializedName(value = "groups_background")
        val groupsBackground: ColorGroup,
        @SerializedName(value = "groups_border")
        val groupsBorder: ColorGroup,
        @SerializedName(value = "groups_title")
        val groupsTitle: ColorGroup,
        @SerializedName(value = "help_text")
        val helpText: ColorGroup,
    )

    /**
     * Holds the styling for one toggle, taken from the toggles map.
     */
    data class ToggleDisplayConfig(
        @SerializedName(value = "font")
        val font: FontConfig,
        @SerializedName(value = "selection_color")
        val selectionColor: ColorGroup,
    )
}
