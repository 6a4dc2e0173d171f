/*
 * Leaf values for expression trees: a number with a size unit, a bare number, a text value, or a
 * reference to a named value.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

sealed class ExpressionTreeAtom {
    /**
     * Gson maps these fields to the short JSON keys n and u.
     */
    data class NumberAndUnit(@SerializedName("n") val number: Double, @SerializedName("u") val unit: SizeUnit) : ExpressionTreeAtom()
    data class Number(val number: Double) : ExpressionTreeAtom()
    /**
     * This nested class is itself named String, so the field type has to be written as
     * kotlin.String.
     */
    data class String(val string: kotlin.String) : ExpressionTreeAtom()
    data class Reference(@SerializedName("ref") val reference: ExpressionTreeReference) : ExpressionTreeAtom()

    val asNumberAndUnit get() = this as? NumberAndUnit
    val asNumber get() = this as? Number
    val asString get() = this as? String
    val asReference get() = this as? Reference
}
