/*
 * Immutable pairing of a list of parameter names with a TemplateBody.
 */
package fi.selbenix.common.appconfig.n3k

data class Template(
    val parameters: List<String>,
    val body: TemplateBody
)
