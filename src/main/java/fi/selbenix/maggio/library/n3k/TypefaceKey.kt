/*
 * Data-class equality makes name, weight and style together a lookup key.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FontStyle

internal data class TypefaceKey(
    val name: String,
    val weight: Int,
    val style: FontStyle
)
