package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig
import java.io.Serializable

/**
 * A springboard tab: the editorial products it shows, in this order, how each issue is titled, and
 * the column counts per device size (without one, as many cells as fit).
 */
data class SpringboardConfig(
    @SerializedName("product_tags") val productTags: List<String> = emptyList(),
    @SerializedName("editorial_products_config") val editorialProductsConfig: SpringboardEditorialProductsConfig? = null,
    @SerializedName("issue_title") val issueTitle: IssueTitle = IssueTitle.PRODUCT,
    @SerializedName("columns_large_landscape") val columnsLargeLandscape: Int? = null,
    @SerializedName("columns_large_portrait") val columnsLargePortrait: Int? = null,
    @SerializedName("columns_compact_portrait") val columnsCompactPortrait: Int? = null,
) : Serializable {
    enum class IssueTitle {
        @SerializedName("product") PRODUCT,
        @SerializedName("title") TITLE,
        @SerializedName("none") NONE,
    }
}
