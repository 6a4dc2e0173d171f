/*
 * Wraps an ordered list of layout nodes as one content value.
 */
package fi.selbenix.common.appconfig.n3k

data class ContainerContentNode(
    val content: List<LayoutNode>,
)
