/*
 * Holds one settings group of buttons read by Gson. It has an optional title and an optional
 * button display config that the JSON may leave out.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

data class SettingsViewGroup(
    @SerializedName(value = "buttons")
    val buttons: List<SettingsViewButton>,
    @SerializedName(value = "title")
    val title: String?,
    @SerializedName(value = "button_display_config")
    val buttonDisplayConfig: ButtonDisplayConfig?,
)
