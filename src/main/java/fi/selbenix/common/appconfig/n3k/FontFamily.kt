/*
 * Pairs a font family name with its font files of differing style and weight.
 */
package fi.selbenix.common.appconfig.n3k

data class FontFamily(val familyName: String, val sources: List<FontSource>)
