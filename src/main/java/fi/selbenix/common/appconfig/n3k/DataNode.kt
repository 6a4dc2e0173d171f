/*
 * Sealed data node type, with a variant wrapping a fallback image node.
 */
package fi.selbenix.common.appconfig.n3k

sealed interface DataNode {
    data class FallbackImage(val fallbackImage: FallbackImageNode) : DataNode
}
