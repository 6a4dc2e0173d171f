/*
 * Closed set of layout node kinds in which each subclass wraps its matching node payload, so a
 * when expression over LayoutNode can be exhaustive without an else branch.
 */
package fi.selbenix.common.appconfig.n3k

sealed class LayoutNode {
    data class ContainerContent(val node: ContainerContentNode) : LayoutNode()
    data class ForEach(val node: ForEachNode) : LayoutNode()
    data class Fragment(val node: FragmentNode) : LayoutNode()
    data class HStack(val node: HStackNode) : LayoutNode()
    data class Image(val node: ImageNode) : LayoutNode()
    data class Rectangle(val node: RectangleNode) : LayoutNode()

    /**
     * A spacer carries no payload, so one shared object stands for every spacer.
     */
    object Spacer : LayoutNode()

    data class StylingContent(val node: StylingContentNode) : LayoutNode()
    data class Text(val node: TextNode) : LayoutNode()
    data class Video(val node: VideoNode) : LayoutNode()
}
