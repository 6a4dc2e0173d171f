/*
 * Holds a titled list of editorial product strings; Gson maps the snake_case JSON keys to fields,
 * and Serializable permits Java serialization.
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

public data class SpringboardEditorialProductsConfig(
    @SerializedName("title")
    val title: String,
    @SerializedName("title_color")
    val titleColor: ColorGroup,
    @SerializedName("editorial_products")
    val products: List<String>
) : java.io.Serializable

