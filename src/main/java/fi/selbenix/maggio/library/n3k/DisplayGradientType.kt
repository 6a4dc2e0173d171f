/*
 * Converts a config GradientKind into a DisplayGradientType. LINEAR, the only case the when
 * covers, becomes AXIAL.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientKind

enum class DisplayGradientType {
    AXIAL;

    companion object {
        fun fromGradientKind(kind: GradientKind): DisplayGradientType {
            return when (kind) {
                GradientKind.LINEAR -> AXIAL
            }
        }
    }
}
