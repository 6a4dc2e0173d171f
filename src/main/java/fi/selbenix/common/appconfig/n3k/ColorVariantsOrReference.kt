/*
 * Either a string-list reference or concrete color variants; asRef and asValue yield null for the
 * other case.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ColorVariantsOrReference {
    data class Ref(val reference: List<String>) : ColorVariantsOrReference()
    data class Value(val variants: ColorVariants) : ColorVariantsOrReference()

    val asRef: Ref? get() = this as? Ref
    val asValue: Value? get() = this as? Value
}
