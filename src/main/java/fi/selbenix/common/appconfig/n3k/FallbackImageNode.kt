package fi.selbenix.common.appconfig.n3k

/**
 * If [source] image fails to load, [blurhash] will be used as a placeholder.
 */
data class FallbackImageNode(val source: ExpressionTreeNode, val blurhash: ExpressionTreeNode?)
