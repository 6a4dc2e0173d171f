/*
 * Groups a gradient's kind, start and end points and colour list into one immutable value.
 */
package fi.selbenix.common.appconfig.n3k

data class ParsedGradient(
    val kind: GradientKind,
    val startPoint: GradientPoint,
    val endPoint: GradientPoint,
    val colors: List<GradientColor>
)
