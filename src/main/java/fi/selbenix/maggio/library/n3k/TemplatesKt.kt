/*
 * Converts named layout templates into macros and provides a lazily built namespace that maps
 * alignment names to TextAlignment values. makeMacrosDict flattens the list of name-to-template
 * maps, and makeMacro picks the macro type from the template's body kind.
 */
@file:JvmName("TemplatesKt")

package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.Template
import fi.selbenix.common.appconfig.n3k.TemplateBody
import fi.selbenix.common.appconfig.n3k.TextAlignment

internal val textAlignmentsNamespace: MapNamespace by lazy {
    MapNamespace(
        mapOf(
            "left" to TextAlignment.LEFT,
            "right" to TextAlignment.RIGHT,
            "center" to TextAlignment.CENTER,
            "justified" to TextAlignment.JUSTIFIED
        )
    )
}

private fun makeMacro(template: Template): Macro {
    // This when has no else, so it compiles only while these two branches cover every TemplateBody
    // kind.
    return when (val body = template.body) {
        is TemplateBody.Expression -> ExpressionMacro(expression = body.expr, templateParams = template.parameters)
        is TemplateBody.TextStyle -> TextStyleMacro(template = body.textStyleTemplate, templateParams = template.parameters)
    }
}

internal fun makeMacrosDict(list: List<Map<String, Template>>): Map<String, Any> {
    // On duplicate names the later map wins, e.g. [{x:A},{x:B}] maps x to B's macro, though both
    // are built.
    return list.flatMap { map -> map.map { (k, v) -> k to makeMacro(v) } }.associate { it }
}
