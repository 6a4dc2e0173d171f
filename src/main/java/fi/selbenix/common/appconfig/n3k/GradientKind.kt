/*
 * The kind of fill a gradient uses; the JSON spells it in lowercase.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

enum class GradientKind {
    @SerializedName("linear")
    LINEAR,
}
