/*
 * Builds the macro lookup once, when the specification is supplied.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

internal class Templates internal constructor(val spec: LayoutSpecification) {
    val macros: Map<String, Any> = makeMacrosDict(spec.templates)
}
