/*
 * Turns feed item infos into trees of display items whose sizes are known. For each info, the
 * first spec layout whose condition holds is chosen, and an evaluation context is built that holds
 * the item's names, the standard names and "self". A Sizer, made once per item with the image ids
 * to leave out, walks the layout's node tree from the root styling node down. Each level passes
 * its children the width left inside it. Texts are measured with StaticLayout in pixels, and the
 * results are divided by viewInfo.scale to get layout points. Failures are caught twice: once per
 * item and once per node.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import fi.selbenix.common.appconfig.n3k.ChildLayout
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.DataNode
import fi.selbenix.common.appconfig.n3k.ElementPadding
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.common.appconfig.n3k.FragmentNode
import fi.selbenix.common.appconfig.n3k.HStackNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ParsedGradient
import fi.selbenix.common.appconfig.n3k.ParsedPadding
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StackAlignment
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TappableNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextSide
import fi.selbenix.common.appconfig.n3k.VideoNode
import fi.selbenix.maggio.library.news.ArticleImageMetadata
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.ceil
import kotlin.math.max

/**
 * The first layout pass: picks each feed item's layout from the spec and turns its nodes into
 * display items, evaluating their contents (texts, images, colours, tap targets) and their
 * sizes. Texts are measured here; positions are left to [PlacementCalculator].
 *
 * An item whose layout fails is logged and left out, and so is a node that fails inside one.
 */
@Suppress("LongParameterList", "TooManyFunctions")
internal class SizeCalculator(
    private val specification: LayoutSpecification,
    private val screenLayouter: ScreenLayouter,
    private val log: StylingLog,
    private val makeContext: (EvaluationNamespace) -> EvaluationContext,
    private val standardNames: Map<String, Any?>,
    /** Names every item sees besides the standard ones, and the entries of every item's "self". */
    private val itemNames: Map<String, Any>,
    private val typefaceMetrics: TypefaceMetrics,
    private val viewInfo: ViewInfo,
) {
    /**
     * The items keep the order of [infos]. An info whose layout gives null, or throws, is left out
     * and does not stop the ones after it.
     */
    fun displayItems(infos: List<ItemInfo>, modifiers: StylingLayoutModifiers): List<SizedItem> =
        infos.mapNotNull { info ->
            try {
                when (info) {
                    is ItemInfo.Article -> article(info.info, modifiers)
                    is ItemInfo.Title -> title(info.info)
                    is ItemInfo.BannerAd -> bannerAd(info.info)
                }
            } catch (e: Exception) {
                log.warn("Failed to lay out item", e, mapOf("item" to info))
                null
            }
        }

    /**
     * The article is reachable both as a namespace wrapper under "article" and as the raw info
     * under "articleInfo".
     */
    private fun article(info: ArticleInfo, modifiers: StylingLayoutModifiers): SizedItem? {
        val context = itemContext(
            mapOf(
                "article" to EvaluationNamespaceArticleWrapper(info.article),
                "articleInfo" to info,
            ),
        )
        // The ignore condition is evaluated directly, not through holds(). A failure here
        // therefore throws and drops the article through the catch in displayItems, instead of
        // counting as false.
        val ignore = specification.ignoreArticles
        if (ignore != null && evaluateConditional(ignore, context)) {
            return null
        }
        // An article with no matching layout is dropped. pickLayout has already logged it.
        val layout = pickLayout(specification.articleLayouts, context, "article") ?: return null
        // The modifiers name articles by their index in the feed, as Driver makes them.
        val index = info.article.originalIndex
        // Only when the modifiers say so for this index are the listed image ids handed to the
        // Sizer. image() then skips every image node whose id is among them.
        val omitImageIds = if (modifiers.shouldOmitPlaceholder(index)) {
            specification.layoutModifiers.removeAdjacentPlaceholderImages?.id.orEmpty().toSet()
        } else {
            emptySet()
        }
        // A forced height from the modifiers takes the place of the root node's own height
        // expression (see styling()).
        val styling = Sizer(omitImageIds)
            .styling(layout.content, context, screenLayouter.contentWidth, isRoot = true, forcedHeight = modifiers.forcedHeight(index))
            ?: return null
        return SizedItem.Article(ArticleItem(articleInfo = info, displayItem = styling))
    }

    /**
     * Titles see their own info as "titleInfo" and the info of their article as "articleInfo".
     */
    private fun title(info: TitleInfo): SizedItem? {
        val context = itemContext(mapOf("titleInfo" to info, "articleInfo" to info.articleInfo))
        val layout = pickLayout(specification.titleLayouts, context, "title") ?: return null
        val styling = Sizer(emptySet())
            .styling(layout.content, context, screenLayouter.contentWidth, isRoot = true, forcedHeight = null)
            ?: return null
        return SizedItem.Title(TitleItem(titleInfo = info, displayItem = styling))
    }

    /**
     * A banner ad gets no forced height and omits no images.
     */
    private fun bannerAd(info: BannerAdInfo): SizedItem? {
        val context = itemContext(mapOf("bannerAd" to info))
        val layout = pickLayout(specification.bannerLayouts, context, "banner ad") ?: return null
        val styling = Sizer(emptySet())
            .styling(layout.content, context, screenLayouter.contentWidth, isRoot = true, forcedHeight = null)
            ?: return null
        return SizedItem.BannerAd(BannerAdItem(bannerAdInfo = info, displayItem = styling))
    }

    /**
     * The item's names are reachable directly (article.title) and through "self", as in the
     * placement pass.
     */
    private fun itemContext(names: Map<String, Any>): EvaluationContext {
        // "self" holds a map of its own, so writes to it through MutableMapNamespace.set do not
        // change the direct names. When a name is in both maps, the entry of [names] wins, because
        // it is on the right of the plus.
        val self = MutableMapNamespace((itemNames + names).toMutableMap())
        // Item names are the local values of the SplitNamespace. A name in both maps therefore
        // shadows the standard name of the same key, e.g. an item "article" hides a standard
        // "article".
        return makeContext(SplitNamespace(MapNamespace(standardNames), itemNames + names + ("self" to self)))
    }

    /**
     * Spec order decides: the first layout whose conditional holds wins, even if later ones would
     * hold too.
     */
    private fun pickLayout(layouts: List<ItemLayout>, context: EvaluationContext, kind: String): ItemLayout? {
        val layout = layouts.firstOrNull { holds(it.conditional, context) }
        if (layout == null) {
            log.warn("No $kind layout matched")
        }
        return layout
    }

    /**
     * A condition that fails to evaluate counts as false.
     */
    private fun holds(condition: ExpressionTreeNode, context: EvaluationContext): Boolean =
        try {
            // The failure is logged with the condition, so a broken condition in one layout lets
            // the next layout be tried.
            evaluateConditional(condition, context)
        } catch (e: Exception) {
            log.warn("Failed to evaluate condition", e, mapOf("condition" to condition))
            false
        }

    /**
     * A node without includeIf is always included.
     */
    private fun included(includeIf: ExpressionTreeNode?, context: EvaluationContext): Boolean =
        includeIf == null || holds(includeIf, context)

    /**
     * Sizes the nodes of one item. Images whose id is in [omitImageIds] are left out.
     */
    private inner class Sizer(private val omitImageIds: Set<String>) {

        // Works from the outside in. The node's own sizes and padding are evaluated first, so that
        // the width left for the children is known before they are sized.
        fun styling(
            node: StylingContentNode,
            context: EvaluationContext,
            availableWidth: Double,
            isRoot: Boolean,
            forcedHeight: Double?,
        ): DisplayItem.Styling? {
            // The include check comes before the bindings, so the bindings of an excluded node are
            // never evaluated.
            if (!included(node.includeIf, context)) {
                return null
            }
            val bindings = Bindings.tryWithSpecBindings(node.bindings, log, context)
            // All of the node's own expressions, and its children's, are evaluated in [inner],
            // which carries the binding values.
            val inner = context.withOverlayNamespace(MapNamespace(bindings.values))

            // A missing or null span becomes 0, which widthForColumnSpan treats as the whole
            // content width. Example: content width 300, 3 columns, spacing 10 gives column width
            // (300 - 20) / 3 = 93.33, and a span of 2 gives 2 * 93.33 + 10 = 196.67.
            val columnSpan = node.columnSpan?.let { number(it, inner)?.toInt() } ?: 0
            // A root item without a width of its own is as wide as its columns.
            val width = node.width?.let { number(it, inner) }
                ?: if (isRoot) screenLayouter.widthForColumnSpan(columnSpan) else null
            // A non-root node with no height expression keeps a null height. itemHeight then
            // derives its height from its children.
            val height = forcedHeight ?: node.height?.let { number(it, inner) }
            val padding = node.padding.toEdgeInsets(inner)
            // No child layout means vertical stacking, and a flow with no alignment is centred.
            val childLayout = when (node.childLayout) {
                ChildLayout.FLOW_HORIZONTAL -> DisplayItem.Styling.ChildLayout.FlowHorizontal(node.flowAlignment ?: FlowAlignment.CENTER)
                ChildLayout.LINEAR_VERTICAL, null -> DisplayItem.Styling.ChildLayout.LinearVertical
            }
            // The children get the inner width, e.g. a width of 300 with left and right padding of
            // 10 leaves 280. This width is not clamped at zero, unlike in hStack and text.
            val children = nodes(node.content.content, inner, (width ?: availableWidth) - padding.width)

            return DisplayItem.Styling(
                anchor = node.anchor?.let { evaluate(it, inner) as? String },
                backgroundColor = node.backgroundColor?.let { color(it, inner) } ?: DisplayColorVariants.clear,
                bindings = node.bindings,
                borderColor = node.borderColor?.let { color(it, inner) },
                borderWidth = node.borderWidth?.let { number(it, inner) },
                childLayout = childLayout,
                cornerRadius = node.cornerRadius?.let { number(it, inner) } ?: 0.0,
                children = children,
                columnSpan = columnSpan,
                float = node.float,
                height = height,
                id = node.id,
                listLayoutStyle = node.listLayoutStyle?.let { style ->
                    NewsListCellLayoutStyle.values().firstOrNull { it.name.equals(style, ignoreCase = true) }
                },
                maxY = node.maxY,
                minHeight = node.minHeight,
                padding = padding,
                positionSwitch = node.positionSwitch,
                rowScrollEnabled = node.rowScrollEnabled?.let { evaluate(it, inner) as? Boolean } ?: false,
                scrollBackground = node.scrollBackground?.let { color(it, inner) },
                shadow = node.shadow?.let { shadow ->
                    DisplayShadow(
                        color = color(shadow.color, inner) ?: DisplayColorVariants.clear,
                        radius = number(shadow.radius, inner) ?: 0.0,
                        offset = Size(number(shadow.offsetX, inner) ?: 0.0, number(shadow.offsetY, inner) ?: 0.0),
                    )
                },
                // The binding values stay visible to the item's position expressions.
                sizingNames = bindings.values,
                squeezeOrder = node.squeezeOrder.orEmpty(),
                // The layout spec has no setting that makes an item sticky.
                sticky = null,
                tapTargets = tapTargets(node, inner),
                width = width,
                x = node.x,
                y = node.y,
            )
        }

        // Each node fails on its own. Its exception is logged, and it contributes no items while
        // its siblings are still laid out. A single node can give several items.
        fun nodes(nodes: List<LayoutNode>, context: EvaluationContext, availableWidth: Double): List<DisplayItem> =
            nodes.flatMap { node ->
                try {
                    node(node, context, availableWidth)
                } catch (e: Exception) {
                    log.warn("Failed to lay out node", e, mapOf("node" to node))
                    emptyList()
                }
            }

        // Container content is spliced into the parent's list rather than wrapped in a box of its
        // own. All the other kinds give at most one item.
        private fun node(node: LayoutNode, context: EvaluationContext, availableWidth: Double): List<DisplayItem> =
            when (node) {
                is LayoutNode.ContainerContent -> nodes(node.node.content, context, availableWidth)
                is LayoutNode.ForEach -> listOfNotNull(forEach(node.node, context, availableWidth))
                is LayoutNode.Fragment -> listOfNotNull(fragment(node.node, context, availableWidth))
                is LayoutNode.HStack -> listOfNotNull(hStack(node.node, context, availableWidth))
                is LayoutNode.Image -> listOfNotNull(image(node.node, context, availableWidth))
                is LayoutNode.Rectangle -> listOfNotNull(rectangle(node.node, context, availableWidth))
                // A spacer needs no evaluation and is kept as a shared object.
                LayoutNode.Spacer -> listOf(DisplayItem.Spacer)
                is LayoutNode.StylingContent -> listOfNotNull(styling(node.node, context, availableWidth, isRoot = false, forcedHeight = null))
                is LayoutNode.Text -> listOfNotNull(text(node.node, context, availableWidth))
                is LayoutNode.Video -> listOfNotNull(video(node.node, context, availableWidth))
            }

        /**
         * The content once for each element of the source list, with the element as "element",
         * in a box of its own.
         */
        private fun forEach(node: ForEachNode, context: EvaluationContext, availableWidth: Double): DisplayItem? {
            // The include check runs in the outer context, before any element is bound.
            if (!included(node.includeIf, context)) {
                return null
            }
            // A null source gives an empty box. A value of any other type throws, and nodes() then
            // logs the node and drops it.
            val elements = when (val source = evaluate(node.source, context)) {
                null -> emptyList()
                is List<*> -> source
                is EvaluationNamespaceCollectionWrapper -> source.collection
                else -> throw EvaluationError.BadType("List<*>", source::class.toString())
            }
            // The width is evaluated once in the outer context. Each element's content gets it, or
            // the available width when there is none.
            val width = node.width?.let { number(it, context) }
            // The items of all elements are flattened into one list. Example: two elements whose
            // content is one text each give a box with two text children.
            val children = elements.flatMap { element ->
                val elementContext = context.withOverlayNamespace(MapNamespace(mapOf("element" to element)))
                nodes(node.content.content, elementContext, width ?: availableWidth)
            }
            // The box has no padding, background, border or tap targets of its own. Its height is
            // left null, to be derived from its children.
            return DisplayItem.Styling(
                anchor = null,
                backgroundColor = DisplayColorVariants.clear,
                bindings = emptyList(),
                borderColor = null,
                borderWidth = null,
                childLayout = when (node.childLayout) {
                    ChildLayout.FLOW_HORIZONTAL -> DisplayItem.Styling.ChildLayout.FlowHorizontal(node.flowAlignment ?: FlowAlignment.CENTER)
                    ChildLayout.LINEAR_VERTICAL, null -> DisplayItem.Styling.ChildLayout.LinearVertical
                },
                cornerRadius = 0.0,
                children = children,
                columnSpan = 0,
                float = null,
                height = null,
                id = null,
                listLayoutStyle = null,
                maxY = null,
                minHeight = null,
                padding = EdgeInsets.zero,
                positionSwitch = null,
                rowScrollEnabled = false,
                scrollBackground = null,
                shadow = null,
                squeezeOrder = emptyList(),
                sticky = null,
                tapTargets = emptyList(),
                width = width,
                x = null,
                y = null,
            )
        }

        /**
         * The fragment layout whose name the source gives.
         */
        private fun fragment(node: FragmentNode, context: EvaluationContext, availableWidth: Double): DisplayItem? {
            // A source that is null or no string drops the fragment without a warning. Only a name
            // with no matching layout is logged.
            if (!included(node.includeIf, context)) {
                return null
            }
            val name = evaluate(node.source, context) as? String ?: return null
            // Fragment names are matched exactly, and the first fragment with that name is used.
            val fragment = specification.fragmentLayouts.firstOrNull { it.name == name }
            if (fragment == null) {
                log.warn("Fragment layout not found", null, mapOf("name" to name))
                return null
            }
            // The fragment is sized in the caller's context, so its expressions read the same
            // names as the node that uses it, including any "element". As a non-root node, it does
            // not default to a column width.
            return styling(fragment.content, context, availableWidth, isRoot = false, forcedHeight = null)
        }

        /**
         * Children side by side: each gets the width the children before it left over.
         */
        private fun hStack(node: HStackNode, context: EvaluationContext, availableWidth: Double): DisplayItem? {
            // The include check comes before the bindings are made, as in styling().
            if (!included(node.includeIf, context)) {
                return null
            }
            val bindings = Bindings.tryWithSpecBindings(node.bindings, log, context)
            val inner = context.withOverlayNamespace(MapNamespace(bindings.values))
            val padding = node.padding.toEdgeInsets(inner)
            val spacing = node.spacing?.let { number(it, inner) } ?: 0.0
            val width = node.width?.let { number(it, inner) }
            // Example: available width 300, no padding, spacing 10. A first child 100 wide leaves
            // 300 - 110 = 190 for the second child.
            var remaining = (width ?: availableWidth) - padding.width
            val children = mutableListOf<DisplayItem>()
            for (child in node.content.content) {
                // Each child goes through nodes() on its own, so its failure is isolated and it is
                // still sized with the width left at that point. A negative remainder is passed on
                // as 0.
                for (item in nodes(listOf(child), inner, max(0.0, remaining))) {
                    children += item
                    // Every item a child yields takes up its width plus one spacing, including
                    // items that come from spliced container content.
                    remaining -= itemWidth(item) + spacing
                }
            }
            // max(0, ...) keeps an empty stack at a width of 0 instead of minus one spacing.
            val contentWidth = children.sumOf { itemWidth(it) } + spacing * max(0, children.size - 1)
            return DisplayItem.HStack(
                backgroundColor = node.backgroundColor?.let { color(it, inner) } ?: DisplayColorVariants.clear,
                bindings = node.bindings,
                children = children,
                height = node.height?.let { number(it, inner) }
                    ?: ((children.maxOfOrNull { itemHeight(it) } ?: 0.0) + padding.height),
                id = node.id,
                padding = padding,
                positionSwitch = node.positionSwitch,
                spacing = spacing,
                stackAlignment = node.stackAlignment ?: StackAlignment.TOP,
                width = width ?: (contentWidth + padding.width),
                x = node.x,
                y = node.y,
            )
        }

        // The fallback is tried whenever the source gives no image content. This covers a null
        // source, but also an empty string or an asset name whose image the pack does not have.
        private fun image(node: ImageNode, context: EvaluationContext, availableWidth: Double): DisplayItem? {
            // Omitted ids are checked before any expression of the image is evaluated.
            if (!included(node.includeIf, context) || node.id in omitImageIds) {
                return null
            }
            // With no source, the fallback image is shown; with neither, there is no image.
            val content = imageContent(evaluate(node.source, context))
                ?: node.fallbackImage?.let { imageContent(evaluate(it, context)) }
                ?: return null
            // With no width of its own, the image takes the whole available width.
            val width = node.width?.let { number(it, context) } ?: availableWidth
            val drawable = (content as? DisplayItem.Image.ImageContent.DrawableImage)?.image
            // Without a height expression, the height follows a drawable's aspect ratio. Example:
            // a 400x200 drawable at width 300 gets 300 * 200 / 400 = 150. A URL image has no
            // intrinsic size, so it needs a height expression.
            val height = node.height?.let { number(it, context) }
                ?: drawable?.takeIf { it.intrinsicWidth > 0 }?.let { width * it.intrinsicHeight / it.intrinsicWidth }
            // An image whose height cannot be found is dropped rather than sized as zero.
            if (height == null) {
                log.warn("Image has no height", null, mapOf("image" to node))
                return null
            }
            return DisplayItem.Image(
                backgroundColor = node.backgroundColor?.let { color(it, context) } ?: DisplayColorVariants.clear,
                content = content,
                id = node.id,
                midY = node.midY,
                metadata = node.metadata?.let { evaluate(it, context) as? ArticleImageMetadata },
                mode = node.mode,
                imageCrop = node.imageCrop,
                padding = node.padding.toEdgeInsets(context),
                positionSwitch = node.positionSwitch,
                size = Size(width, height),
                sizeParameters = node.sizeParameters,
                tapTargets = tapTargets(node, context),
                x = node.x,
                y = node.y,
            )
        }

        /**
         * A URL, or an image of the asset pack: a drawable, or a name that is no URL.
         */
        private fun imageContent(value: Any?): DisplayItem.Image.ImageContent? = when (value) {
            // Strings are told apart by content. An empty string is no image, and a string with
            // "://" is parsed as a URL: java.net.URL throws on a malformed one, and nodes()
            // catches that. Any other string is looked up as an asset pack image name.
            null -> null
            is Drawable -> DisplayItem.Image.ImageContent.DrawableImage(value)
            is EvaluationNamespaceDrawableWrapper -> DisplayItem.Image.ImageContent.DrawableImage(value.drawable)
            is java.net.URL -> DisplayItem.Image.ImageContent.URL(value)
            is String -> when {
                value.isEmpty() -> null
                value.contains("://") -> DisplayItem.Image.ImageContent.URL(java.net.URL(value))
                else -> assetAccess(value)?.let { DisplayItem.Image.ImageContent.DrawableImage(it) }
            }
            else -> throw EvaluationError.BadType("URL or image", value::class.toString())
        }

        // A gradient takes precedence over backgroundColor. When there is a gradient, the
        // background colour expression is never evaluated.
        private fun rectangle(node: RectangleNode, context: EvaluationContext, availableWidth: Double): DisplayItem? {
            if (!included(node.includeIf, context)) {
                return null
            }
            val background = node.gradient?.let { DisplayItem.Rectangle.Background.Gradient(gradient(it, context)) }
                ?: DisplayItem.Rectangle.Background.Color(
                    node.backgroundColor?.let { color(it, context) } ?: DisplayColorVariants.clear,
                )
            // A rectangle without a height expression has a height of 0. It then takes no vertical
            // space unless the placement pass stretches it.
            return DisplayItem.Rectangle(
                background = background,
                id = node.id,
                midY = node.midY,
                positionSwitch = node.positionSwitch,
                size = Size(
                    node.width?.let { number(it, context) } ?: availableWidth,
                    node.height?.let { number(it, context) } ?: 0.0,
                ),
                tapTargets = tapTargets(node, context),
                x = node.x,
                y = node.y,
            )
        }

        /**
         * The gradient's colours are colour names of the spec, e.g. ["colors", "accent"].
         */
        private fun gradient(gradient: ParsedGradient, context: EvaluationContext): DisplayGradient =
            DisplayGradient(
                startPoint = LayoutRect.point(gradient.startPoint.x, gradient.startPoint.y),
                endPoint = LayoutRect.point(gradient.endPoint.x, gradient.endPoint.y),
                type = DisplayGradientType.fromGradientKind(gradient.kind),
                colors = gradient.colors.map { stop ->
                    context.namespace.value(stop.color)?.let(::asDisplayColor) ?: DisplayColorVariants.clear
                },
                locations = gradient.colors.map { it.position },
            )

        /**
         * A text measured at the width available, or at its own width. Without a width of its
         * own, a left-aligned text is as wide as its longest line; otherwise it takes the whole
         * width, so that its alignment shows.
         */
        private fun text(node: TextNode, context: EvaluationContext, availableWidth: Double): DisplayItem? {
            // The style is resolved before the text, so a text node without a style is dropped
            // with a warning, even when its source would give text.
            if (!included(node.includeIf, context)) {
                return null
            }
            val style = textStyle(node, context) ?: return null
            // Join example: source ["a", "b"], one part whose source is the element, and separator
            // ", " give "a, b". The separator is appended only once the builder holds something,
            // so it never leads. It is styled with the node's style in the outer context.
            val text = node.join?.let { join ->
                val separator = evaluate(join.separator, context)?.toString().orEmpty()
                val builder = SpannableStringBuilder()
                for (element in list(evaluate(join.source, context))) {
                    val elementContext = context.withOverlayNamespace(MapNamespace(mapOf("element" to element)))
                    for (part in join.each) {
                        if (!included(part.includeIf, elementContext)) continue
                        // A part whose source gives null is skipped, so no separator is added for
                        // it.
                        val partText = part.source?.let { evaluate(it, elementContext) }?.toString() ?: continue
                        // A part with no style of its own uses the node's style. textStyle() still
                        // logs a warning for such a part.
                        val partStyle = textStyle(part, elementContext) ?: style
                        if (builder.isNotEmpty()) {
                            builder.append(styled(separator, style, context))
                        }
                        builder.append(styled(partText, partStyle, elementContext))
                    }
                }
                builder
            } ?: node.source?.let { evaluate(it, context) }?.let { styled(it.toString(), style, context) }
            // Empty text gives no item, so a text with nothing to show takes no space.
            if (text.isNullOrEmpty()) {
                return null
            }

            val padding = node.padding.toEdgeInsets(context)
            val explicitWidth = node.width?.let { number(it, context) }
            val letterSpacing = style.letterSpacing?.let { number(it, context) } ?: 0.0
            val lineSpacing = style.lineSpacing?.let { number(it, context) } ?: 0.0
            val lineHeightMultiplier = style.lineHeightMultiplier?.let { number(it, context) } ?: 1.0
            // The text is measured inside the padding, never at a negative width.
            val layout = measure(
                text = text,
                width = max(0.0, (explicitWidth ?: availableWidth) - padding.width),
                style = style,
                letterSpacing = letterSpacing,
                lineSpacing = lineSpacing,
                lineHeightMultiplier = lineHeightMultiplier,
            )
            // The layout's sizes are in pixels, and viewInfo.scale turns them back into layout
            // points.
            val scale = viewInfo.scale
            val lines = 0 until layout.lineCount
            // The size holds the width inside the padding. itemWidth and the placement pass add
            // the padding back.
            val width = explicitWidth?.let { it - padding.width }
                ?: if (style.alignment.side == TextSide.LEFT) {
                    // The rounding up happens in pixels, before dividing. Example: a longest line
                    // of 201.3 px at scale 2 gives ceil(201.3) / 2 = 101 points.
                    ceil(lines.maxOfOrNull { layout.getLineWidth(it).toDouble() } ?: 0.0) / scale
                } else {
                    max(0.0, availableWidth - padding.width)
                }
            val extraHeight = style.extraHeight?.let { number(it, context) } ?: 0.0
            // An explicit height is likewise stored without its vertical padding. Otherwise the
            // measured height is used, with extraHeight added on top.
            val height = node.height?.let { number(it, context) }?.let { it - padding.height } ?: (layout.height / scale + extraHeight)

            return DisplayItem.Text(
                backgroundColor = node.backgroundColor?.let { color(it, context) } ?: DisplayColorVariants.clear,
                id = node.id,
                firstBaseline = node.firstBaseline,
                fontDescriptor = style.font.fontDescriptor,
                foregroundColor = style.color,
                letterSpacing = letterSpacing,
                lineHeightMultiplier = lineHeightMultiplier,
                lineSpacing = lineSpacing,
                midY = node.midY,
                padding = padding,
                positionSwitch = node.positionSwitch,
                size = Size(width, height),
                tapTargets = tapTargets(node, context),
                spannableString = SpannableString(text),
                textFirstBaseline = layout.getLineBaseline(0) / scale,
                textLastBaseline = layout.getLineBaseline(layout.lineCount - 1) / scale,
                x = node.x,
                y = node.y,
            )
        }

        // DisplayTextStyle.make decides how the spec style's expressions resolve, and it can also
        // give null. Either way the caller drops the text, or for a join part uses the node's
        // style.
        private fun textStyle(node: TextNode, context: EvaluationContext): DisplayTextStyle? {
            val textStyle = node.textStyle
            if (textStyle == null) {
                log.warn("Text has no text style", null, mapOf("text" to node))
                return null
            }
            return DisplayTextStyle.make(textStyle, log, typefaceMetrics, context)
        }

        /**
         * The text with its font, size, colour (for the view's colour mode) and alignment as
         * spans, so that the view shows it as measured here.
         */
        private fun styled(text: String, style: DisplayTextStyle, context: EvaluationContext): SpannableString {
            // The three spans cover the whole string. In a joined text, each piece therefore keeps
            // its own font, colour and alignment.
            val spannable = SpannableString(text)
            val font = style.font.fontDescriptor
            // The font size is multiplied by the scale so that the span's pixel size matches the
            // paint that measure() uses.
            spannable.setSpan(FontSpan(font.typeface, (font.size * viewInfo.scale).toFloat()), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // The colour is fixed for the colour mode the view had when sizing ran.
            spannable.setSpan(ForegroundColorSpan(style.color.color(viewInfo.colorMode)), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            spannable.setSpan(AlignmentSpan.Standard(style.alignment.layoutAlignment), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            return spannable
        }

        /**
         * Lays the text out in pixels with the settings the feed's text view uses.
         */
        @Suppress("LongParameterList")
        private fun measure(
            text: CharSequence,
            width: Double,
            style: DisplayTextStyle,
            letterSpacing: Double,
            lineSpacing: Double,
            lineHeightMultiplier: Double,
        ): StaticLayout {
            // The paint's typeface and size equal the ones in the FontSpans. The FontSpan of each
            // span overrides the paint anyway where it applies.
            val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
                typeface = style.font.fontDescriptor.typeface
                textSize = (style.font.fontDescriptor.size * viewInfo.scale).toFloat()
                // TextPaint letter spacing is in ems, not points.
                this.letterSpacing = letterSpacing.toFloat()
            }
            // The width in pixels is rounded up, e.g. 100.4 points at scale 2.625 gives
            // ceil(263.55) = 264 px. setIncludePad(true) adds the font's extra top and bottom
            // padding to the measured height.
            return StaticLayout.Builder
                .obtain(text, 0, text.length, paint, ceil(width * viewInfo.scale).toInt())
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(lineSpacing.toFloat(), lineHeightMultiplier.toFloat())
                .setIncludePad(true)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                .setJustificationMode(style.alignment.justificationMode)
                .build()
        }

        // Unlike an image, a video never derives its height. It needs a height expression, and its
        // width defaults to the available width.
        private fun video(node: VideoNode, context: EvaluationContext, availableWidth: Double): DisplayItem? {
            if (!included(node.includeIf, context)) {
                return null
            }
            // A null source gives no video. A string that is no valid URL, or a value of another
            // type, throws, and nodes() logs the node and drops it.
            val url = when (val source = evaluate(node.source, context)) {
                null -> return null
                is java.net.URL -> source
                is String -> java.net.URL(source)
                else -> throw EvaluationError.BadType("URL", source::class.toString())
            }
            // A missing height is logged and the video is left out.
            val height = node.height?.let { number(it, context) }
            if (height == null) {
                log.warn("Video has no height", null, mapOf("video" to node))
                return null
            }
            return DisplayItem.Video(
                backgroundColor = node.backgroundColor?.let { color(it, context) } ?: DisplayColorVariants.clear,
                content = DisplayItem.Video.VideoContent.URL(url),
                fallbackImages = node.fallbackImages?.mapNotNull { data ->
                    when (data) {
                        is DataNode.FallbackImage -> fallbackImage(data, context)
                    }
                },
                id = node.id,
                loop = node.loop?.let { evaluate(it, context) as? Boolean } ?: false,
                midY = node.midY,
                padding = node.padding.toEdgeInsets(context),
                positionSwitch = node.positionSwitch,
                size = Size(node.width?.let { number(it, context) } ?: availableWidth, height),
                videoMode = node.mode ?: VideoNode.VideoMode.FIT,
                x = node.x,
                y = node.y,
            )
        }

        // The image content is converted to the fallback image's own content kinds. A source that
        // gives no image makes this entry null, and the caller's mapNotNull drops it.
        private fun fallbackImage(data: DataNode.FallbackImage, context: EvaluationContext): DisplayItem.FallbackImage? {
            val content = when (val image = imageContent(evaluate(data.fallbackImage.source, context))) {
                null -> return null
                is DisplayItem.Image.ImageContent.DrawableImage -> DisplayItem.FallbackImage.ImageContent.Image(image.image)
                is DisplayItem.Image.ImageContent.URL -> DisplayItem.FallbackImage.ImageContent.URL(image.url)
            }
            return DisplayItem.FallbackImage(
                content = content,
                blurhash = data.fallbackImage.blurhash?.let { evaluate(it, context) as? String },
            )
        }

        /**
         * The values of the tap target expressions, in order; one that fails is logged and
         * skipped.
         */
        private fun tapTargets(node: TappableNode, context: EvaluationContext): List<DisplayTapTarget> =
            (listOfNotNull(node.tapTarget) + node.tapTargets.orEmpty()).mapNotNull { target ->
                try {
                    evaluate(target, context)
                } catch (e: Exception) {
                    log.warn("Failed to evaluate tap target", e, mapOf("tapTarget" to target))
                    null
                }
            }
    }

    /**
     * Asset images are found only when the standard names hold an asset image loader under
     * "assetPackImages". Otherwise every asset name gives null.
     */
    private fun assetAccess(name: String): Drawable? =
        (standardNames["assetPackImages"] as? EvaluationNamespaceAssetImageLoader)?.assetAccess?.image(name)

    /**
     * A null value stays null, so callers can fall back to their own defaults.
     */
    private fun number(node: ExpressionTreeNode, context: EvaluationContext): Double? =
        evaluate(node, context)?.let { forceAsDouble(it) }

    /**
     * The same rules as a forEach source: null is an empty list, a collection wrapper gives its
     * collection, and any other type throws.
     */
    private fun list(value: Any?): List<*> = when (value) {
        null -> emptyList<Any?>()
        is List<*> -> value
        is EvaluationNamespaceCollectionWrapper -> value.collection
        else -> throw EvaluationError.BadType("List<*>", value::class.toString())
    }

    /**
     * An item's width as laid out: a box without a width of its own is as wide as its content.
     */
    private fun itemWidth(item: DisplayItem): Double = when (item) {
        is DisplayItem.Styling -> item.width ?: contentExtent(item) { itemWidth(it) }.let { it + item.padding.width }
        is DisplayItem.Text -> item.size.width + item.padding.width
        else -> item.nodeSize?.width ?: 0.0
    }

    /**
     * An item's height as laid out: a box without a height of its own is as tall as its children
     * stacked (or, flowing, as its tallest child).
     */
    private fun itemHeight(item: DisplayItem): Double = when (item) {
        is DisplayItem.Styling -> item.height ?: when (item.childLayout) {
            // Child spacing is not part of this sum.
            DisplayItem.Styling.ChildLayout.LinearVertical -> item.children.sumOf { itemHeight(it) }
            is DisplayItem.Styling.ChildLayout.FlowHorizontal -> item.children.maxOfOrNull { itemHeight(it) } ?: 0.0
        } + item.padding.height
        is DisplayItem.Text -> item.size.height + item.padding.height
        else -> item.nodeSize?.height ?: 0.0
    }

    /**
     * Vertically stacked children are as wide as the widest of them, and flowing children as wide
     * as all of them side by side.
     */
    private fun contentExtent(item: DisplayItem.Styling, extent: (DisplayItem) -> Double): Double =
        when (item.childLayout) {
            DisplayItem.Styling.ChildLayout.LinearVertical -> item.children.maxOfOrNull(extent) ?: 0.0
            is DisplayItem.Styling.ChildLayout.FlowHorizontal -> item.children.sumOf(extent)
        }
}

/**
 * A typeface and a text size in pixels.
 */
private class FontSpan(private val typeface: Typeface, private val textSize: Float) : MetricAffectingSpan() {
    /**
     * Measuring and drawing set the same typeface and size, so the widths that StaticLayout
     * measured stay the widths that are drawn.
     */
    override fun updateDrawState(paint: TextPaint) = apply(paint)

    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    /**
     * Only the typeface and size change; the colour and other paint settings are left as the paint
     * has them.
     */
    private fun apply(paint: TextPaint) {
        paint.typeface = typeface
        paint.textSize = textSize
    }
}

/**
 * A colour value of an expression: display colours as they are, or a spec colour's variants.
 */
internal fun asDisplayColor(value: Any): DisplayColorVariants? = when (value) {
    is DisplayColorVariants -> value
    is ColorVariants -> DisplayColorVariants.specColors(value)
    else -> null
}

/**
 * A null value means no colour, and the caller uses its default. A non-colour value throws, so it
 * fails the node, or, for a root box, the whole item.
 */
private fun color(node: ExpressionTreeNode, context: EvaluationContext): DisplayColorVariants? =
    evaluate(node, context)?.let { value ->
        asDisplayColor(value) ?: throw badType(node, DisplayColorVariants::class, value::class)
    }

/**
 * Padding in layout points; none is zero.
 */
internal fun ElementPadding?.toEdgeInsets(context: EvaluationContext): EdgeInsets {
    // A fixed amount is scaled by the context's scaler for its unit. An expression must evaluate
    // to a value, or requireEvaluate fails the caller.
    fun amount(padding: ParsedPadding): Double = when (padding) {
        is ParsedPadding.Value -> context.scaler.scale(padding.amount, padding.unit)
        is ParsedPadding.Expression -> forceAsDouble(requireEvaluate(padding.expr, context))
    }
    return when (this) {
        // No padding is zero on all sides.
        null -> EdgeInsets.zero
        is ElementPadding.Single -> EdgeInsets.uniform(amount(padding))
        is ElementPadding.Directional -> EdgeInsets.directional(horizontal = amount(horizontal), vertical = amount(vertical))
        is ElementPadding.AllSides -> EdgeInsets(top = amount(top), left = amount(left), bottom = amount(bottom), right = amount(right))
    }
}
