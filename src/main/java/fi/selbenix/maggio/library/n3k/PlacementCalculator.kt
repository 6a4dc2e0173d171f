/*
 * Turns sized display-item trees into absolutely framed PositionedItem trees for one page.
 * position(contents) takes the column items with stickies first and builds a layered namespace for
 * each: standard names, then a per-item "self" and every display item that has an id. It then
 * hands the root item to the private position dispatcher, which recurses through stylings and
 * horizontal stacks. Each positioner evaluates its explicit x, y, midY or baseline expressions and
 * the first matching positionSwitch entry, then falls back on the offset its container supplied.
 * It writes its result under its id so later siblings' expressions can read it. Results are
 * grouped into rows, and at most one sticky item is kept apart.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.StackAlignment
import kotlin.math.max

// Recursively extracting ids from nested display items
internal fun addDisplayItems(item: DisplayItem, displayItemsById: DisplayItemsById) {
    // Registers each display item that has an id under that id, so expressions can refer to it
    // before it is placed. With a duplicate id, the later item overwrites the earlier one. Only
    // Styling and HStack have children to descend into, and a Spacer is never registered.
    when (item) {
        is DisplayItem.Image -> {
            item.id?.let { id -> displayItemsById[id] = item }
        }

        is DisplayItem.Rectangle -> {
            item.id?.let { id -> displayItemsById[id] = item }
        }

        is DisplayItem.Spacer -> Unit

        is DisplayItem.Styling -> {
            item.id?.let { id -> displayItemsById[id] = item }
            item.children.forEach { addDisplayItems(it, displayItemsById) }
        }

        is DisplayItem.Text -> {
            item.id?.let { id -> displayItemsById[id] = item }
        }

        is DisplayItem.Video -> {
            item.id?.let { id -> displayItemsById[id] = item }
        }

        is DisplayItem.HStack -> {
            item.id?.let { id -> displayItemsById[id] = item }
            item.children.forEach { addDisplayItems(it, displayItemsById) }
        }
    }
}

/**
 * Does nothing when there is no "self" entry or it is not a MutableMapNamespace.
 */
internal fun <NS> NS.modifySelf(block: (MutableMap<String, Any>) -> Unit)
        where NS : EvaluationNamespaceWritable {

    val self = get("self") as? MutableMapNamespace ?: return
    block(self.values)
}

/**
 * Publishes a leaf's size, default position and the translation derived from the point passed as
 * translate into "self", so the leaf's own position expressions can read them. The leaf
 * positioners pass the parent origin as translate.
 */
internal fun <NS> NS.addToSelf(
    size: Size,
    position: LayoutPoint,
    translate: LayoutPoint,
) where NS : EvaluationNamespaceWritable {
    modifySelf {
        it["height"] = size.height
        it["width"] = size.width
        it["defaultX"] = position.x
        it["defaultY"] = position.y
        it["translateX"] = translate.makeTranslateX()
        it["translateY"] = translate.makeTranslateY()
    }
}

// Groups the items by whether they have a sticky; the items with a sticky
// are placed before the other items.
internal fun List<ColumnPositionedItem>.pickStickiesFirst(): List<ColumnPositionedItem> {
    // groupBy keeps the input order inside each group, so [A, S1, B, S2] with stickies S1 and S2
    // becomes [S1, S2, A, B].
    val whereStickiesFirst = groupBy { if (it.sticky != null) "stickies" else "normal" }
    val stickies = whereStickiesFirst["stickies"] ?: emptyList()
    val normal = whereStickiesFirst["normal"] ?: emptyList()
    return stickies + normal
}

/**
 * Searches depth first in pre-order and returns the first squeezable item whose nodeId equals
 * uuid, or null when none matches.
 */
internal fun squeezableItem(
    uuid: String,
    items: List<PositionedItem>,
): PositionedItem? {
    items.forEach { item ->
        if (item.isSqueezable && item.nodeId == uuid) {
            return item
        }
        val found = squeezableItem(uuid, item.children)
        if (found != null) {
            return found
        }
    }
    return null
}

/**
 * Holds the services, specification and evaluation hooks that position expressions need. Apart
 * from the log context, which is pushed and popped around each item, all working state of a
 * placement pass is local to position(contents).
 */
internal class PlacementCalculator(
    val analytics: Analytics,
    val assetAccess: AssetAccess,
    val dateFormatters: DateFormatters,
    val functionEnvironment: FunctionEnvironment,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val makeContext: (EvaluationNamespace) -> EvaluationContext,
    val rounder: (Double) -> Double,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val sdkIntegrations: SDKIntegrations,
    val sharedState: SharedState,
    val typefaceMetrics: TypefaceMetrics
) {

    // MARK: Main functions

    @Suppress("ComplexMethod")
    private fun position(item: DisplayItem,
                         localOffset: LayoutPoint,
                         parentOrigin: LayoutPoint,
                         incomingRelativeAnchor: LayoutPoint,
                         squeezeHeights: Map<String, Double?>,
                         namespace: SplitNamespace): PositionedItem {
        // Only Styling and HStack receive the squeeze map and the incoming anchor, because only
        // they place children. A Spacer gets a zero frame whatever offset it was given.
        return when (item) {
            DisplayItem.Spacer ->
                PositionedItem(frame = LayoutRect.zero, parentInArticle = LayoutPoint.zero,
                               displayItem = item, children = emptyList())
            is DisplayItem.Text ->
                positionText(item, localOffset, parentOrigin, namespace)
            is DisplayItem.Image ->
                positionImage(item, localOffset, parentOrigin, namespace)
            is DisplayItem.Video ->
                positionVideo(item, localOffset, parentOrigin, namespace)
            is DisplayItem.Rectangle ->
                positionRect(item, localOffset, parentOrigin, namespace)
            is DisplayItem.Styling ->
                positionStyling(item, localOffset, parentOrigin, incomingRelativeAnchor, squeezeHeights, namespace)
            is DisplayItem.HStack ->
                positionHStack(item, localOffset, parentOrigin, incomingRelativeAnchor, squeezeHeights, namespace)
        }
    }

    /**
     * Any exception from evaluation or from the conversion to Double is logged as an error and
     * becomes null, so the caller falls back to a conditional value or its default offset.
     */
    private fun calculatePosition(node: ExpressionTreeNode,
                                  element: DisplayItem,
                                  namespace: EvaluationNamespace): Double? {
        return try {
            requireEvaluate(node, makeContext(namespace)).asDouble()
        } catch (e: Exception) {
            log.error(
                "Failed to calculate position value from expression",
                e,
                mapOf("expression" to node,
                      "item" to element)
            )
            null
        }
    }

    /**
     * A null result returns null at once without logging. Failures are logged only at debug level,
     * because a missing value here is an expected case.
     */
    private fun optionalCalculatePosition(node: ExpressionTreeNode,
                                          element: DisplayItem,
                                          namespace: EvaluationNamespace): Double? {
        return try {
            // May be returning null
            (evaluate(node, makeContext(namespace)) ?: return null).asDouble()
        } catch (e: Exception) {
            log.debug(
                "Failed to calculate optional position value from expression",
                e,
                mapOf("expression" to node,
                      "item" to element)
            )
            null
        }
    }

    private fun positionHStack(
        stack: DisplayItem.HStack,
        localOffset: LayoutPoint,
        parentOrigin: LayoutPoint,
        incomingRelativeAnchor: LayoutPoint,
        squeezeHeights: Map<String, Double?>,
        namespace: SplitNamespace
    ): PositionedItem {
        // Children and bindings run in a new, empty layer on top of the caller's namespace.
        val childNamespace = SplitNamespace(namespace, mapOf())

        // Bindings are set up against a context built from a copy of the caller's namespace rather
        // than the child layer.
        val originalContext = makeContext(namespace.copy())

        return Bindings.tryWithSpecBindings(stack.bindings, log, originalContext).run(childNamespace) { inner ->
            val context = makeContext(namespace)

            var conditionalX: Double? = null
            var conditionalY: Double? = null

            try {
                // Only the first switch whose condition holds is used, and conditions see the
                // caller's namespace. An exception is logged as a warning and leaves any
                // coordinate already computed in place.
                stack.positionSwitch.orEmpty().firstOrNull { switch ->
                    evaluateConditional(switch.condition, context)
                }?.let { switch ->
                    conditionalX = switch.x?.let { calculateHStackPosition(stack, inner, it) }
                    conditionalY = switch.y?.let { calculateHStackPosition(stack, inner, it) }
                }
            } catch (e: Throwable) {
                log.warn("Failed to evaluate conditional position", e)
            }

            // Precedence is the explicit expression, then the conditional one, then the
            // container's offset. An explicit expression that fails to evaluate also falls
            // through.
            val finalX = stack.x?.let { calculateHStackPosition(stack, inner, it) } ?: conditionalX ?: localOffset.x
            val finalY = stack.y?.let { calculateHStackPosition(stack, inner, it) } ?: conditionalY ?: localOffset.y

            // Calculate the new anchor that the children should use
            val newAnchor = parentOrigin.moving(finalX, finalY)

            // Baseline alignment lines children up on the deepest baseline among them, and a
            // non-text child uses half its height as its baseline. For example, text baselines 12
            // and 18 next to an image 20 high give 18.
            val maxBaseline = when (stack.stackAlignment) {
                StackAlignment.FIRST_BASELINE -> {
                    stack.children.map { item: DisplayItem ->
                        (item as? DisplayItem.Text)?.textFirstBaseline ?: (item.nodeSize?.height ?: 0.0) / 2.0
                    }.maxOrNull() ?: 0.0
                }
                StackAlignment.LAST_BASELINE -> {
                    stack.children.map { item: DisplayItem ->
                        (item as? DisplayItem.Text)?.textLastBaseline ?: (item.nodeSize?.height ?: 0.0) / 2.0
                    }.maxOrNull() ?: 0.0
                }
                else -> 0.0
            }
            var left = stack.padding.left
            val children = mutableListOf<PositionedItem>()
            stack.children.forEach { item ->
                val size = item.nodeSize ?: Size(0.0, 0.0)
                // For example, FIRST_BASELINE with padding.top 4, maxBaseline 18 and a child
                // baseline of 12 gives top 10. MIDDLE with stack height 100, padding height 10,
                // padding.top 5 and a child 30 high gives (100 - 10 - 30) / 2 + 5 = 35.
                val top = when (stack.stackAlignment) {
                    StackAlignment.FIRST_BASELINE -> {
                        val baseline = if (item is DisplayItem.Text) item.textFirstBaseline else size.height / 2
                        stack.padding.top + maxBaseline - baseline
                    }
                    StackAlignment.LAST_BASELINE -> {
                        val baseline = if (item is DisplayItem.Text) item.textLastBaseline else size.height / 2
                        stack.padding.top + maxBaseline - baseline
                    }
                    StackAlignment.TOP -> {
                        stack.padding.top
                    }
                    StackAlignment.MIDDLE -> {
                        (stack.height - stack.padding.height - size.height) / 2.0 + stack.padding.top
                    }
                    StackAlignment.BOTTOM -> {
                        stack.height - stack.padding.bottom - size.height
                    }
                }
                val localOffset = LayoutRect.point(left, top)
                val child = position(
                    item = item,
                    localOffset = localOffset,
                    parentOrigin = newAnchor,
                    incomingRelativeAnchor = incomingRelativeAnchor,
                    squeezeHeights = squeezeHeights,
                    namespace = inner
                )
                // Also adds any shift the child's own x expression made from its offset. For
                // example, left 10 with the child placed at x 15, width 40 and spacing 8 gives the
                // next left 10 + 5 + 40 + 8 = 63.
                left += child.frame.x - localOffset.x + size.width + stack.spacing
                children += child
            }

            // The frame uses the stack's declared width and height, not the extent of its
            // children.
            val frame = LayoutRect(finalX, finalY, stack.width, stack.height)
            val result = PositionedItem(frame = frame, parentInArticle = parentOrigin, displayItem = stack, children = children)
            // Registering the result under its id lets later siblings' expressions read this
            // stack's frame.
            stack.id?.let { id ->
                namespace[id] = result
            }
            result
        }
    }

    private fun calculateHStackPosition(stack: DisplayItem.HStack,
                                        namespace: SplitNamespace,
                                        node: ExpressionTreeNode): Double? {
        val localFrameCoord = calculatePosition(node, stack, namespace)
            ?: return null
        return rounder(localFrameCoord)
    }

    /**
     * The image's coordinates are evaluated against childNamespace, whose "self" carries the
     * image's size and default position, while switch conditions see the caller's namespace.
     */
    private fun positionImage(image: DisplayItem.Image,
                              localOffset: LayoutPoint,
                              parentOrigin: LayoutPoint,
                              namespace: SplitNamespace): PositionedItem {
        val childNamespace = namespace.copy()
        childNamespace.addToSelf(image.size, localOffset, parentOrigin)

        val context = makeContext(namespace)

        var conditionalX: Double? = null
        var conditionalY: Double? = null
        var conditionalMidY: Double? = null

        // First matching conditional position, if any
        try {
            image.positionSwitch.orEmpty()
                .firstOrNull { switch -> evaluateConditional(switch.condition, context) }?.let { switch ->
                    conditionalX = switch.x?.let { calculateImagePosition(image, childNamespace, it) }

                    // Catches failures in y or midY here so that a conditional x computed just
                    // before is kept.
                    try {
                        conditionalY = switch.y?.let { calculateImagePosition(image, childNamespace, it) }

                        switch.midY?.let { midY ->
                            calculateImagePosition(image, childNamespace, midY)?.let { conditionalMidY = it - image.size.height / 2.0 }
                        }
                    } catch (e: Throwable) {
                        log.warn("Failed to evaluate conditional position", e)
                    }
                }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }

        val x = image.x?.let { calculateImagePosition(image, childNamespace, it) } ?: conditionalX ?: localOffset.x
        val y = image.y?.let { calculateImagePosition(image, childNamespace, it) } ?: conditionalY ?: localOffset.y
        // midY names the vertical centre, so half the height is subtracted to get the top edge.
        // For example, midY 100 with height 40 gives y 80.
        val midY = (image.midY?.let { calculateImagePosition(image, childNamespace, it) }?.let { it - image.size.height / 2 })
            ?: conditionalMidY

        // A midY result, whether explicit or conditional, overrides any y.
        val frame = LayoutRect.make(
            x = x,
            y = midY ?: y,
            image.size
        )
        val result = PositionedItem(
            frame = frame,
            parentInArticle = parentOrigin,
            displayItem = image,
            children = emptyList())

        image.id?.let { id ->
            namespace[id] = result
        }

        return result
    }

    /**
     * Every calculate*Position helper passes the evaluated value through rounder, and a failed
     * evaluation stays null.
     */
    private fun calculateImagePosition(image: DisplayItem.Image,
                                       namespace: SplitNamespace,
                                       node: ExpressionTreeNode): Double? {
        val localFrameCoord = calculatePosition(node, image, namespace)
                ?: return null
        return rounder(localFrameCoord)
    }

    /**
     * Follows the same steps and precedence as positionImage, using the rectangle's size.
     */
    private fun positionRect(rectangle: DisplayItem.Rectangle,
                             localOffset: LayoutPoint,
                             parentOrigin: LayoutPoint,
                             namespace: SplitNamespace): PositionedItem {
        val childNamespace = namespace.copy()
        childNamespace.addToSelf(rectangle.size, localOffset, parentOrigin)

        val context = makeContext(namespace)

        var conditionalX: Double? = null
        var conditionalY: Double? = null
        var conditionalMidY: Double? = null

        // First matching conditional position, if any
        try {
            rectangle.positionSwitch.orEmpty()
                    .firstOrNull { switch -> evaluateConditional(switch.condition, context) }?.let { switch ->
                        conditionalX = switch.x?.let { calculateRectPosition(rectangle, childNamespace, it) }

                        try {
                            conditionalY = switch.y?.let { calculateRectPosition(rectangle, childNamespace, it) }

                            switch.midY?.let { midY ->
                                calculateRectPosition(rectangle, childNamespace, midY)?.let { conditionalMidY = it - rectangle.size.height / 2.0 }
                            }
                        } catch (e: Throwable) {
                            log.warn("Failed to evaluate conditional position", e)
                        }
                    }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }

        val x = rectangle.x?.let { calculateRectPosition(rectangle, childNamespace, it) } ?: conditionalX ?: localOffset.x
        val y = rectangle.y?.let { calculateRectPosition(rectangle, childNamespace, it) } ?: conditionalY ?: localOffset.y
        val midY = (rectangle.midY?.let { calculateRectPosition(rectangle, childNamespace, it) }?.let { it - rectangle.size.height / 2 })
                ?: conditionalMidY

        val frame = LayoutRect.make(
                x = x,
                y = midY ?: y,
                rectangle.size
        )
        val result = PositionedItem(
                frame = frame,
                parentInArticle = parentOrigin,
                displayItem = rectangle,
                children = emptyList())

        rectangle.id?.let { id ->
            namespace[id] = result
        }

        return result
    }

    private fun calculateRectPosition(rectangle: DisplayItem.Rectangle,
                                       namespace: SplitNamespace,
                                       node: ExpressionTreeNode): Double? {
        val localFrameCoord = calculatePosition(node, rectangle, namespace)
                ?: return null
        return rounder(localFrameCoord)
    }

    /**
     * Places a container in several steps. It evaluates its own position, then lays out its
     * children either in wrapping horizontal rows or one below another, and centres the rows. When
     * the content is too tall it may squeeze one child and lay everything out again. Any extra
     * height is spread among the spacers. Finally it copies the children's local names and its own
     * result into the caller's namespace.
     */
    private fun positionStyling(styling: DisplayItem.Styling,
                                localOffset: LayoutPoint,
                                parentOrigin: LayoutPoint,
                                incomingRelativeAnchor: LayoutPoint,
                                squeezeHeights: Map<String, Double?>,
                                namespace: SplitNamespace): PositionedItem {
        // Child namespace layered over the styling's sizing names
        val parentNamespace = SplitNamespace(namespace, styling.sizingNames)
        // Children see a layer over parentNamespace, which itself adds the styling's sizingNames
        // over the caller's namespace.
        val childNamespace = SplitNamespace(parentNamespace)
        // Bindings are set up against a copy of the caller's namespace, before the styling's own
        // values are written below.
        val originalContext = makeContext(namespace.copy())
        val bindings = Bindings.tryWithSpecBindings(styling.bindings, log, originalContext)

        // Writes these values before the bindings run, so binding and child expressions can read
        // the styling's declared size, default origin and parent translation.
        childNamespace.modifySelf {
            // Width is optional, but needed for some things
            styling.width?.let { width -> it["width"] = width }
            styling.height?.let { height -> it["height"] = height }
            it["origin"] = localOffset
            it["defaultX"] = localOffset.x
            it["defaultY"] = localOffset.y
            it["translateX"] = parentOrigin.makeTranslateX()
            it["translateY"] = parentOrigin.makeTranslateY()
        }

        return bindings.run<PositionedItem>(childNamespace) { inner ->
            val frameWidth = styling.width
            val frameHeight = styling.height

            // This is the insertion point for the next child, starting inside the top-left
            // padding. x moves along a horizontal row, and y moves down after each vertical child
            // or row break.
            val flowVerticalPadding = MutableLayoutPoint(styling.padding.left, styling.padding.top)

            val children = mutableListOf<PositionedItem>()

            var conditionalX: Double? = null
            var conditionalY: Double? = null

            // Switch conditions are evaluated against the caller's namespace, not the child layer.
            val context = makeContext(namespace)

            try {
                styling.positionSwitch.orEmpty().firstOrNull { switch ->
                    evaluateConditional(switch.condition, context)
                }?.let { switch ->
                    conditionalX = switch.x?.let { id -> calculateStylingPosition(styling, inner, id) }
                    conditionalY = switch.y?.let { id -> calculateStylingPosition(styling, inner, id) }
                }
            } catch (e: Throwable) {
                log.warn("Failed to evaluate conditional position", e)
            }

            val finalX = styling.x?.let { calculateStylingPosition(styling, inner, it) } ?: conditionalX ?: localOffset.x
            // This is a var because a maxY expression can move the styling up after its children
            // are measured.
            var finalY = styling.y?.let { calculateStylingPosition(styling, inner, it) } ?: conditionalY ?: localOffset.y

            // A copy of our own "self" acts as "parent" for the children; the previous parent is restored afterwards
            val selfNamespace = (inner["self"] as? EvaluationNamespaceWritable)?.copy()
            val previousParent = inner["parent"]
            try {
                // Throws when "self" is missing or not writable, and the finally block still runs.
                require(selfNamespace != null)
                // Chains the outer parent under the copy, so a child can reach its grandparent
                // through parent.parent.
                inner["parent"]?.let { selfNamespace["parent"] = it }
                inner["parent"] = selfNamespace

                // Number of items in each row of a horizontal flow, 0 marking a row break
                val headArray = arrayListOf<Int>()

                val mutableStylingChildren = styling.children.toMutableList()
                var maxYSeen = 0.0
                var maxXSeen = 0.0
                // An item is removed only once it is accepted, so an item that triggers a row
                // break is positioned again at the head of the list.
                while (mutableStylingChildren.isNotEmpty()) {
                    var item = mutableStylingChildren.first()
                    // A squeeze height recorded for this item's nodeId caps the item only when it
                    // is smaller than the item's natural height.
                    val squeezeHeight = item.nodeId?.let { squeezeHeights[it] }
                    val nodeSize = item.nodeSize
                    if (squeezeHeight != null && nodeSize != null && squeezeHeight < nodeSize.height) {
                        item = item.limitHeight(squeezeHeight)
                    }

                    // finalY changes only after this loop, so every child is anchored at the
                    // styling's own position within its parent.
                    val newAnchor = parentOrigin.moving(finalX, finalY)
                    val child = position(item = item,
                                         localOffset = flowVerticalPadding,
                                         parentOrigin = newAnchor,
                                         incomingRelativeAnchor = incomingRelativeAnchor,
                                         squeezeHeights = squeezeHeights,
                                         namespace = inner)
                    val childLayout = styling.childLayout
                    when {
                        childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && frameWidth != null -> {
                            val prevChild = children.lastOrNull()
                            // A child that overflows the frame width starts a new row unless it is
                            // the first child of its row. The item stays at the head of the list, so the
                            // next pass positions it again at the start of the new row.
                            if (child.frame.maxX > frameWidth && prevChild != null && headArray.lastOrNull() != 0) {
                                // The new row starts below the lowest rounded bottom edge of all
                                // children placed so far. For example, earlier bottoms of 40 and
                                // 52 give 52.
                                flowVerticalPadding.y = children.map { rounder(it.frame.maxY) }.maxOrNull() ?: prevChild.frame.maxY
                                flowVerticalPadding.x = styling.padding.left

                                // Start a new row.
                                headArray.add(0)

                                // Don't add item to children array, process it in new row.
                                continue
                            }

                            // The 0 appended at a row break becomes 1 when the retried item is
                            // accepted. Three items with a break before the third therefore give
                            // [2, 1]. The check above then lets an item wider than the frame take
                            // a row of its own instead of breaking again.
                            if (headArray.isEmpty()) {
                                headArray.add(1)
                            } else {
                                val lastIndex = headArray.lastIndex
                                headArray[lastIndex] = headArray[lastIndex] + 1
                            }

                            // The next child in the row starts at this x plus this child's width,
                            // ignoring any shift made by the child's own x expression.
                            flowVerticalPadding.x = flowVerticalPadding.x + child.frame.width
                        }
                        childLayout is DisplayItem.Styling.ChildLayout.LinearVertical -> {
                            // max keeps the insertion point from moving up, and x stays at the
                            // left padding. For any other layout, the insertion point does not
                            // move between children.
                            flowVerticalPadding.y = max(flowVerticalPadding.y, child.frame.maxY)
                        }
                        childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && frameWidth == null -> {
                            log.warn("Missing width for flowHorizontal childLayout, falling back on linearVertical")
                            flowVerticalPadding.y = max(flowVerticalPadding.y, child.frame.maxY)
                        }
                    }

                    mutableStylingChildren.removeAt(0)
                    children.add(child)
                    // These extents set the styling's own computed height and, when no width is
                    // declared, its width.
                    maxYSeen = max(maxYSeen, child.frame.maxY)
                    maxXSeen = max(maxXSeen, child.frame.maxX)
                }

                // If frameWidth is set, centre the elements of each row
                if (styling.childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && frameWidth != null) {
                    val rowWidth = frameWidth
                    // a row length information can be number arrays like [1,2,3,0,2,0]. Here the objects are counted in a row
                    // the digit 0 between rows is to be ignored for positioning
                    // this code below will shift objects with the offset amount
                    var rowIndexStart = 0
                    // Each count covers the next run of consecutive children, and the row is
                    // shifted by half the gap between the frame width and its last child's right
                    // edge. For example, width 300 with a last maxX of 260 moves every child in
                    // that row 20 to the right.
                    for (rowLength in headArray.filter { it > 0 }) {
                        // set rowIndexEnd
                        val rowIndexEnd = rowIndexStart + rowLength

                        val indexes = rowIndexStart until rowIndexEnd
                        val rowLastChildFrameMaxX = children[indexes.last].frame.maxX
                        val offset = (rowWidth - rowLastChildFrameMaxX) / 2.0

                        indexes.forEach {
                            val child = children[it]
                            child.frame.x = child.frame.x + offset
                            children[it] = child
                        }

                        rowIndexStart = rowLength + rowIndexStart
                    }
                }

                // The content height is the lowest child bottom plus bottom padding, and the width
                // is the rightmost child edge plus right padding.
                var lastY = maxYSeen + styling.padding.bottom
                val parentWidth = maxXSeen + styling.padding.right

                if (frameWidth == null) {
                    inner.modifySelf {
                        // Set width of ourselves based on the max size among our children
                        it["width"] = parentWidth
                    }
                }

                // If possible, align the bottom edge to maxY
                styling.maxY?.let { maxY ->
                    optionalCalculateStylingPosition(styling, inner, maxY)?.let { maxYPoint ->
                        val height = frameHeight ?: lastY
                        // Puts the bottom edge on maxY using the declared height, or else the
                        // content height. For example, maxY 500 with height 120 gives finalY 380.
                        finalY = maxYPoint - height
                    }
                }

                // Chooses the first id in squeezeOrder that names a squeezable child still lacking
                // a squeeze height. It shrinks that child by the overflow, never below 0: a frame
                // of 200 with content of 230 takes an 80-high item down to 50. Each retry records
                // one more id, so the recursion stops once no candidate is left.
                if (frameHeight != null && lastY > frameHeight) {
                    val itemToLimit = styling.squeezeOrder
                            .mapNotNull { id -> squeezableItem(id, children)?.let { id to it } }
                            .filter { idItemPair -> squeezeHeights[idItemPair.first] == null }
                            .firstOrNull()

                    val squeezedHeight = itemToLimit?.second?.displayItem?.nodeSize?.let {
                        max(0.0, it.height - (lastY - frameHeight))
                    }

                    // To avoid replacing the heights of everything above the Styling that's squeezing the item, clone
                    // the dictionary before placing a new value in it.

                    if ((itemToLimit != null) && (squeezedHeight != null)) {
                        val newHeightAssignments = squeezeHeights.toMutableMap()
                        newHeightAssignments[itemToLimit.first] = squeezedHeight
                        // The retry runs against inner, and its result replaces this pass as the
                        // value of run.
                        val recalculatedStyling = positionStyling(styling = styling,
                                                                  localOffset = localOffset,
                                                                  parentOrigin = parentOrigin,
                                                                  incomingRelativeAnchor = incomingRelativeAnchor,
                                                                  squeezeHeights = newHeightAssignments,
                                                                  namespace = inner)
                        return@run recalculatedStyling
                    }
                }

                // A minimum height given as an expression that fails to evaluate counts as no
                // minimum.
                val minHeight = styling.minHeight?.let { calculateStylingPosition(styling, inner, it) }

                // If the frame height, or else the minimum height, exceeds the content, share the extra space among the spacers
                if ((frameHeight ?: minHeight)?.let { frameOrTotalHeight ->
                            frameOrTotalHeight > lastY
                        } == true) {
                    (frameHeight ?: minHeight)?.let { frameOrTotalHeight ->
                        val spaceLeft = frameOrTotalHeight - lastY

                        // The extra space is split evenly among the spacers, and every item after
                        // a spacer moves down one share for each spacer above it. For example, 60
                        // spare with spacers at 1 and 3 moves item 2 by 30 and items 4 and later
                        // by 60.
                        val spacers = children.withIndex().filter { it.value.displayItem is DisplayItem.Spacer }
                        val spacerIndices = spacers.map { it.index }

                        if(spacerIndices.isNotEmpty()) {
                            val offset = spaceLeft / spacerIndices.count()

                            // Iterate from first spacer
                            spacerIndices.forEach { spacerIndex ->
                                // until the end of items, excluding spacer itself
                                for (i in (spacerIndex + 1)..children.lastIndex) {
                                    val positionedItem = children[i]
                                    val newFrameFrame = LayoutRect(x = positionedItem.frame.x,
                                                                   y = rounder(positionedItem.frame.y + offset),
                                                                   width = positionedItem.frame.width,
                                                                   height = positionedItem.frame.height)
                                    children[i] = PositionedItem(frame = newFrameFrame,
                                                                 parentInArticle = positionedItem.parentInArticle,
                                                                 displayItem = positionedItem.displayItem,
                                                                 children = positionedItem.children)
                                }
                            }
                        }
                    }
                }

                // If frame height is set, use that as the current object's overall frame height
                // If not, but minimum height is greater than total spacing, use minimum height
                // Otherwise the current spacing value is used as the default
                if (frameHeight != null) {
                    // A declared height wins even when the content was taller and no squeeze could
                    // be made.
                    lastY = frameHeight
                } else if (minHeight != null && minHeight > lastY) {
                    lastY = minHeight
                }

                // The width falls back on the measured content width when none is declared.
                val result = PositionedItem(frame = LayoutRect(x = finalX, y = finalY, width = frameWidth ?: parentWidth, height = lastY),
                                            parentInArticle = parentOrigin,
                                            displayItem = styling,
                                            children = children)

                result
            } finally {
                // Restores the outer "parent" only when one existed before this styling replaced
                // it.
                if (previousParent != null) {
                    inner["parent"] = previousParent
                }
            }
        }.also { result ->
            // Transfer our child namespace's values into our parent namespace
            for ((id, value) in childNamespace.allLocalValues) {
                namespace[id] = value
            }
            // This runs after the children's values are copied, so the styling's own result wins
            // over a child that uses the same id.
            styling.id?.let { id ->
                namespace[id] = result
            }
        }
    }

    private fun calculateStylingPosition(styling: DisplayItem.Styling,
                                         namespace: SplitNamespace,
                                         node: ExpressionTreeNode): Double? {
        val localFrameCoord = calculatePosition(node, styling, namespace)
                ?: return null
        return rounder(localFrameCoord)
    }

    /**
     * Only the maxY alignment uses this, so a maxY that evaluates to null leaves finalY unchanged
     * without an error log.
     */
    private fun optionalCalculateStylingPosition(styling: DisplayItem.Styling,
                                         namespace: SplitNamespace,
                                         node: ExpressionTreeNode): Double? {
        val localFrameCoord = optionalCalculatePosition(node, styling, namespace)
                ?: return null
        return rounder(localFrameCoord)
    }

    private fun positionText(text: DisplayItem.Text,
                             localOffset: LayoutPoint,
                             parentOrigin: LayoutPoint,
                             namespace: SplitNamespace): PositionedItem {
        val childNamespace = namespace.copy()
        // The padded size is what gets published as self and used as the frame size.
        val size = text.size.grownBy(text.padding)
        childNamespace.addToSelf(size, localOffset, parentOrigin)

        // Unlike the other leaves, the text's switch conditions see its own "self" values.
        val context = makeContext(childNamespace)

        var conditionalX: Double? = null
        var conditionalY: Double? = null
        var conditionalFirstBaseline: Double? = null
        var conditionalMidY: Double? = null

        // First matching conditional position, if any
        try {
            text.positionSwitch.orEmpty()
                    .firstOrNull { switch -> evaluateConditional(switch.condition, context) }?.let { switch ->
                        conditionalX = switch.x?.let { calculateTextPosition(text, childNamespace, it) }
                        conditionalY = switch.y?.let { calculateTextPosition(text, childNamespace, it) }
                        // A firstBaseline names where the baseline sits, so the text's rounded
                        // baseline offset is subtracted to find the top. For example, a baseline
                        // at 120 with an offset of 15 gives 105.
                        conditionalFirstBaseline = switch.firstBaseline?.let { calculateTextPosition(text, childNamespace, it)?.let { it - rounder(text.textFirstBaseline) } }

                        conditionalMidY = switch.midY?.let { id:ExpressionTreeNode ->
                            calculateTextPosition(text, childNamespace, id)?.let { it - size.height / 2 }
                        }
                    }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }

        val x = text.x?.let { id:ExpressionTreeNode ->
            calculateTextPosition(text, childNamespace, id)
        } ?: conditionalX ?: localOffset.x
        // y, firstBaseline and midY use the optional evaluator, so a null result falls through
        // quietly, whereas x still goes through the logging one.
        val explicitY = text.y?.let { id:ExpressionTreeNode ->
            calculateOptionalTextPosition(text, childNamespace, id)
        }
        val explicitFirstBaseline = text.firstBaseline?.let { id:ExpressionTreeNode ->
            calculateOptionalTextPosition(text, childNamespace, id)?.let { it - rounder(text.textFirstBaseline) }
        }
        val explicitMidY = text.midY?.let { id:ExpressionTreeNode ->
            calculateOptionalTextPosition(text, childNamespace, id)?.let { it - size.height / 2 }
        }

        // Vertical precedence is baseline, then midY, then y, each explicit before conditional,
        // and finally the container's offset.
        val frame = LayoutRect.make(
                x = x,
                y = (explicitFirstBaseline ?: conditionalFirstBaseline)
                        ?: (explicitMidY ?: conditionalMidY)
                        ?: (explicitY ?: conditionalY)
                        ?: localOffset.y,
                size
        )
        val result = PositionedItem(
                frame = frame,
                parentInArticle = parentOrigin,
                displayItem = text,
                children = emptyList())

        text.id?.let { id ->
            namespace[id] = result
        }

        return result
    }

    private fun calculateTextPosition(text: DisplayItem.Text,
                                      namespace: SplitNamespace,
                                      node: ExpressionTreeNode): Double? {
        val localFrameCoord = calculatePosition(node, text, namespace)
                ?: return null
        return rounder(localFrameCoord)
    }

    private fun calculateOptionalTextPosition(text: DisplayItem.Text,
                                      namespace: SplitNamespace,
                                      node: ExpressionTreeNode): Double? {
        val localFrameCoord = optionalCalculatePosition(node, text, namespace)
                ?: return null
        return rounder(localFrameCoord)
    }

    /**
     * Follows the same steps and precedence as positionImage, using the video's size.
     */
    private fun positionVideo(video: DisplayItem.Video,
                              localOffset: LayoutPoint,
                              parentOrigin: LayoutPoint,
                              namespace: SplitNamespace): PositionedItem {
        val childNamespace = namespace.copy()
        childNamespace.addToSelf(video.size, localOffset, parentOrigin)

        val context = makeContext(namespace)

        var conditionalX: Double? = null
        var conditionalY: Double? = null
        var conditionalMidY: Double? = null

        // First matching conditional position, if any
        try {
            video.positionSwitch.orEmpty()
                    .firstOrNull { switch -> evaluateConditional(switch.condition, context) }?.let { switch ->
                        conditionalX = switch.x?.let { calculateVideoPosition(video, childNamespace, it) }

                        try {
                            conditionalY = switch.y?.let { calculateVideoPosition(video, childNamespace, it) }

                            switch.midY?.let { midY ->
                                calculateVideoPosition(video, childNamespace, midY)?.let { conditionalMidY = it - video.size.height / 2.0 }
                            }
                        } catch (e: Throwable) {
                            log.warn("Failed to evaluate conditional position", e)
                        }
                    }
        } catch (e: Throwable) {
            log.warn("Failed to evaluate conditional position", e)
        }

        val x = video.x?.let { calculateVideoPosition(video, childNamespace, it) } ?: conditionalX ?: localOffset.x
        val y = video.y?.let { calculateVideoPosition(video, childNamespace, it) } ?: conditionalY ?: localOffset.y
        val midY = (video.midY?.let { calculateVideoPosition(video, childNamespace, it) }?.let { it - video.size.height / 2 })
                ?: conditionalMidY

        val frame = LayoutRect.make(
                x = x,
                y = midY ?: y,
                video.size
        )
        val result = PositionedItem(
                frame = frame,
                parentInArticle = parentOrigin,
                displayItem = video,
                children = emptyList())

        video.id?.let { id ->
            namespace[id] = result
        }

        return result
    }

    private fun calculateVideoPosition(video: DisplayItem.Video,
                                       namespace: SplitNamespace,
                                       node: ExpressionTreeNode): Double? {
        val localFrameCoord = calculatePosition(node, video, namespace)
                ?: return null
        return rounder(localFrameCoord)
    }

    // MARK: Article/section title-related positioning

    fun position(contents: List<ColumnPositionedItem>): PlacementOutput {
        // Keeps track of current frame within the page
        val pageOffset = screenLayouter.origin.toMutablePoint()
        // Each inner list is one row. A non-sticky item that starts a new row opens a list, and
        // the following items join the last list.
        val specifiedColumns = mutableListOf<MutableList<ListPositionedItem>>()

        val fonts = Fonts.make(layoutSpec)

        // Max Y values of the items placed in the current row
        val verticalYPosition = mutableListOf<Double>()

        // These names form the base layer shared by every item's namespace in this pass.
        val standardNames = makeStandardNames(assetAccess = assetAccess,
                                              dateFormatters = dateFormatters,
                                              fonts = fonts,
                                              functionEnvironment = functionEnvironment,
                                              log = log,
                                              layoutSpec = layoutSpec,
                                              scaler = scaler,
                                              screenLayouter = screenLayouter,
                                              typefaceMetrics = typefaceMetrics,
                                              backgroundColor = screenLayouter.backgroundColor)

        // Each item's local namespace map is appended in the finally block below, even when the
        // item is skipped, and later items reach the list as "previous".
        val positionedItems = mutableListOf<Map<String, Any>>()
        // Only the first sticky is kept. stickyHeight stays 0 unless that sticky reserves space at
        // the bottom slot.
        var stickedItem: ListPositionedItem? = null
        var stickyHeight = 0.0
        // Stickies are positioned first, so a top sticky that reserves space adds its bottom edge
        // before any row starts and pushes the first new row below it.
        val stickiesFirst = contents.pickStickiesFirst()
        stickiesFirst.forEach { columnItem ->
            val displayItem = columnItem.displayItem
            val sizedItem = columnItem.item
            val squeezed: Map<String, Double?>
            val namespaces: Pair<Map<String, Any>, MutableMap<String, EvaluationNamespace>>

            // The first map in the pair becomes the log context. The second holds "self" and
            // becomes the item's local layer, and its contents differ by item kind.
            when (sizedItem) {
                is SizedItem.Article -> {
                    val config = mapOf("title" to (sizedItem.item.articleInfo.article.title ?: "(no title)"),
                                       "id" to sizedItem.item.articleId)
                    namespaces = config to mutableMapOf(
                        "self" to MutableMapNamespace(mutableMapOf(
                            "analytics" to analytics,
                            "root" to screenLayouter,
                            "article" to EvaluationNamespaceArticleWrapper(sizedItem.item.articleInfo.article),
                            "articleInfo" to sizedItem.item.articleInfo,
                            "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
                            "previous" to EvaluationNamespaceCollectionWrapper(positionedItems),
                            "sdkIntegrations" to sdkIntegrations,
                            "sharedState" to sharedState
                        )))
                    squeezed = emptyMap()
                }
                is SizedItem.Title -> {
                    val config = mapOf("title" to sizedItem.item.titleInfo.title,
                                       "type" to sizedItem.item.titleInfo.type.toString())

                    namespaces = config to mutableMapOf(
                        "self" to MutableMapNamespace(mutableMapOf(
                        "analytics" to analytics,
                        "root" to screenLayouter,
                        "titleInfo" to sizedItem.item.titleInfo,
                        "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
                        "previous" to positionedItems,
                        "sdkIntegrations" to sdkIntegrations,
                        "sharedState" to sharedState
                     )))
                    squeezed = mapOf()
                }
                is SizedItem.BannerAd -> {
                    namespaces = mapOf<String, String>() to mutableMapOf(
                        "self" to MutableMapNamespace(mutableMapOf(
                        "analytics" to analytics,
                        "root" to screenLayouter,
                        "previous" to positionedItems,
                        "sdkIntegrations" to sdkIntegrations,
                        "sharedState" to sharedState
                    )))
                    squeezed = mapOf()
                }
            }
            log.addContext(namespaces.first)
            val namespace = namespaces.second
            // Registers the item's ids in the local layer before placement, so expressions can
            // refer to display items not yet positioned.
            addDisplayItems(displayItem, namespace)
            val baseNamespace = MapNamespace(standardNames)
            // The standard names form the base layer, and the item's local map is layered over it.
            val splitNamespace = SplitNamespace(baseNamespace, namespace)
        try {
            if (columnItem.startsNewRow) {
                // A new row starts below the lowest bottom edge of the previous row, or at the
                // layout origin when none is recorded. For example, bottoms of 310 and 280 give
                // 310.
                pageOffset.y = verticalYPosition.maxOrNull() ?: screenLayouter.origin.y
                verticalYPosition.clear()
            }

            if (columnItem.isInsideCarousel) {
                // The first carousel item starts at column 0. Later ones start at the right edge
                // of the last item in the last row.
                if (columnItem.isFirstInGroup) {
                    pageOffset.x = screenLayouter.originX(0)
                } else {
                    // We can access the last item at least as long as we aren't the first item in the column
                    val previousFrame = specifiedColumns.lastOrNull()?.lastOrNull()
                    previousFrame?.let {
                        pageOffset.x = previousFrame.positionedItem.frame.maxX
                    } ?: run {
                        // With no earlier item to follow, this item is logged and skipped, or
                        // throws when hard assertions are enabled. Its namespace is still recorded
                        // by the finally block.
                        log.error("isFirstInGroup was false but no previous positioned article found")
                        if (RAssert.INSTANCE.getHardAssertionsEnabled()) {
                            throw AssertionError("Assertion failure!")
                        }
                        Log.error { "Assertion failure!" }
                        DebugUtils.printStackTrace(2)
                        // Continue positioning the remaining items while letting this one slide
                        return@forEach
                    }
                }
            } else {
                // Outside a carousel, x comes from the item's column.
                pageOffset.x = screenLayouter.originX(columnItem.column)
            }

            val sticky = columnItem.sticky
            val filledSticky = sticky != null
            // A sticky item is laid out from the zero point rather than the page offset, because
            // it is kept apart from the rows.
            val relativeOriginWithinParent = if (filledSticky) LayoutPoint.zero else pageOffset
            // Do the actual positioning
            val positioned = position(displayItem, relativeOriginWithinParent, LayoutPoint.zero, relativeOriginWithinParent, squeezed, splitNamespace)
            val calculatedItem = when (sizedItem) {
                is SizedItem.Article -> ListPositionedItem.Article(PositionedArticle(articleItem = sizedItem.item, positionedItem = positioned, startsNewRow = columnItem.startsNewRow, sticky = sticky))
                is SizedItem.Title -> ListPositionedItem.SectionTitle(PositionedSectionTitle(title = sizedItem.item, positionedItem = positioned))
                is SizedItem.BannerAd -> ListPositionedItem.BannerAd(PositionedBannerAd(bannerAdItem = sizedItem.item, positionedItem = positioned))
            }

            // A later sticky is only logged and appears nowhere in the output. A space-reserving
            // top sticky adds its bottom edge to the row bottoms, and a bottom one records its
            // height for the spacer added after the loop.
            sticky?.let {
                if (stickedItem != null) {
                    log.warn("Found sticky item but one already found, dropping $columnItem")
                    return@let
                }
                stickedItem = calculatedItem
                if (it.reserveSpace) {
                    if (it.slot == Sticky.Slot.BOTTOM) {
                        stickyHeight = positioned.frame.height
                    } else {
                        verticalYPosition += positioned.frame.maxY
                    }
                }
            } ?: run {
                if (columnItem.startsNewRow) {
                    specifiedColumns += mutableListOf<ListPositionedItem>(calculatedItem)
                } else {
                    // Before any row exists, an item that does not start one joins no row, though
                    // its bottom edge still counts for the next row start.
                    specifiedColumns.lastOrNull()?.let { lastRow ->
                        lastRow += calculatedItem
                    }
                }
                verticalYPosition += positioned.frame.maxY
            }
        } finally {
            // Runs even after an early return or an exception, so "previous" and the log context
            // stay in step with the items processed.
            positionedItems += namespaces.second.toMutableMap()
            log.popContext()
        }
        }
        // Add faux column of empty vertical space at the bottom of the page that mimics the sticky height
        if (stickyHeight > 0) {
            // The spacer starts at the lowest recorded bottom edge and has zero width. Only its
            // height matters.
            val rect = LayoutRect(x = 0.0, y = verticalYPosition.maxOrNull() ?: screenLayouter.origin.y, width = 0.0, height = stickyHeight)
            val spacer = PositionedEmptyVerticalSpace(frame = rect, id = "extraBottomSpace")
            specifiedColumns += mutableListOf<ListPositionedItem>(ListPositionedItem.EmptyVerticalSpace(spacer))
        }

        return PlacementOutput(rows = specifiedColumns, stickyItem = stickedItem)
    }

}
