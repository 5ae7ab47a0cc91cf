/*
 * Maps the configuration's gradient kind to a display gradient type: LINEAR becomes AXIAL, the
 * only display type.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientKind

enum class DisplayGradientType {
    AXIAL;

    companion object {
        fun fromGradientKind(kind: GradientKind): DisplayGradientType =
            when (kind) {
                GradientKind.LINEAR -> AXIAL
            }
    }
}
