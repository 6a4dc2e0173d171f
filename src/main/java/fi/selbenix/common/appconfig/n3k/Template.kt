/*
 * Pairs a list of parameter names with one template body.
 */
package fi.selbenix.common.appconfig.n3k

data class Template(
    val parameters: List<String>,
    val body: TemplateBody,
)
