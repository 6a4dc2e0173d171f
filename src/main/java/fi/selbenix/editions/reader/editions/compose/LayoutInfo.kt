/*
 * Models the reader's scrollable layout as a snapshot that gesture handlers replace rather than
 * mutate. The snapshot holds per-item layout attributes (rects, padding, snapping points, zoom,
 * z-index), a scroll offset kept in Compose state, and a transition that says whether the reader
 * shows pages, shows a grid, or is running between the two. Each pan, offset, zoom, model or size
 * method branches on transition.state. It recomputes attributes through calculateAttributes or
 * calculateGridAttributes and returns a new instance built with copy. Content size comes from the
 * last attribute and bounds every clamp through maxOffset.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.compose.layouts.AppliedZoom
import fi.selbenix.editions.reader.editions.compose.layouts.calculateAttributes
import fi.selbenix.editions.reader.editions.compose.layouts.calculateGridAttributes
import java.util.UUID
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.floor
import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * The offset argument is not kept as a plain field: it seeds offsetState. When attributes are
 * omitted, they are built from swiperSize, the model and the spacing derived from contentPadding.
 */
class LayoutInfo(
    offset: Offset = Offset.Zero,
    val swiperSize: IntSize,
    val toolbarHeight: Float,
    val contentPadding: Padding = Padding.Zero,
    val model: EditionsReaderModel,
    val attributes: List<ItemLayoutAttributes> =
        calculateAttributes(swiperSize, calculateSpacing(contentPadding), model),
    val transition: LayoutTransition = LayoutTransition(),
    val columnCount: Int = 2
) {

  /**
   * Uses the same derivation as the default attributes, so methods that recompute attributes with
   * this spacing match the constructor's layout.
   */
  val spacing = calculateSpacing(contentPadding)

  /**
   * Attributes are flattened in order. An attribute carrying two ids (for example, a two-page
   * spread) contributes both ids.
   */
  val ids: List<UUID> = attributes.map { it.ids }.flatten().toList()

  /**
   * Held in Compose mutable state so that readers of the offset recompose when it changes. copy
   * reads its current value as the default offset.
   */
  val offsetState = mutableStateOf(offset)

  val pageSize = model.pageSize

  val originalPageSize = model.originalPageSize

  val maxZoomFactor = model.edition.maxZoomFactor

  /**
   * Recomputed on every read from the current attributes, so it tracks zoomed or grid layouts
   * without caching.
   */
  val maxOffset: Offset
    get() = maxOffsetOf(contentSize)

  /**
   * Treats the last attribute as the one reaching furthest right and bottom. For example, a last
   * rect with right 3000 and right padding 20 gives width 3020. An empty list gives a zero size.
   */
  private fun contentSizeOf(attributes: List<ItemLayoutAttributes>): IntSize {
    if (attributes.isEmpty()) {
      return IntSize.Zero
    } else {
      val second = attributes.last()

      return IntSize(
          (second.rect.right + second.padding.right).toInt(),
          (second.rect.bottom + second.padding.bottom).toInt()
      )
    }
  }

  private val contentSize: IntSize
    get() = contentSizeOf(attributes)

  /**
   * The bound is the content size minus the viewport, floored at 0. For example, content 3020 wide
   * in a 1080-wide swiper gives max x 1940, and content narrower than the swiper gives 0. The
   * vertical bound also adds the spacing below the content.
   */
  private fun maxOffsetOf(contentSize: IntSize): Offset {
    var x = contentSize.width.toFloat() - swiperSize.width
    if (x < 0) x = 0f

    var y = contentSize.height.toFloat() + spacing - swiperSize.height
    if (y < 0) y = 0f

    return Offset(x, y)
  }

  /**
   * Overshoot limit for the rubber-band pan in grid state. A 2000 px tall swiper allows 400 px.
   */
  val maxGridBounceDistance = swiperSize.height * 0.2f

  /**
   * The default transition clears zoomedItem, so it survives only where it is passed explicitly.
   */
  fun copy(
      offset: Offset = this.offsetState.value,
      swiperSize: IntSize = this.swiperSize,
      toolbarHeight: Float = this.toolbarHeight,
      contentPadding: Padding = this.contentPadding,
      model: EditionsReaderModel = this.model,
      attributes: List<ItemLayoutAttributes> = this.attributes,
      transition: LayoutTransition = this.transition.copy(zoomedItem = null)
  ): LayoutInfo =
      LayoutInfo(
          offset,
          swiperSize,
          toolbarHeight,
          contentPadding,
          model,
          attributes,
          transition,
          columnCount
      )

  /**
   * Finds the first attribute holding the item. With two snapping points, it picks the point at
   * the item's index in ids, so ids and snapping points are expected to share order. It keeps the
   * current y. When no attribute matches, the current offset is returned unchanged.
   */
  private fun offsetForItem(
      attributes: List<ItemLayoutAttributes>,
      item: Position
  ): Offset {
    val attribute =
        attributes.firstOrNull { it.ids.contains(item.modelItemId) }

    return if (attribute != null) {
      if (attribute.snappingPoints.size == 2) {
        val index = attribute.ids.indexOf(item.modelItemId)
        val x = attribute.snappingPoints[index]

        Offset(x, this.offsetState.value.y)
      } else {
        Offset(attribute.snappingPoints[0], this.offsetState.value.y)
      }
    } else {
      offsetState.value
    }
  }

  /**
   * Same lookup as offsetForItem, except that y is reset to 0. When no attribute matches, the full
   * current offset, including y, is kept.
   */
  private fun stableOffsetForItem(
      attributes: List<ItemLayoutAttributes>,
      item: Position
  ): Offset {
    val attribute =
        attributes.firstOrNull { it.ids.contains(item.modelItemId) }

    return if (attribute != null) {
      if (attribute.snappingPoints.size == 2) {
        val index = attribute.ids.indexOf(item.modelItemId)
        val x = attribute.snappingPoints[index]

        Offset(x, 0f)
      } else {
        Offset(attribute.snappingPoints[0], 0f)
      }
    } else {
      offsetState.value
    }
  }

  val spreads: List<EditionsSpreadModel>
    get() = this.model.spreads

  /**
   * Drives one step of the pages-to-grid gesture. A target grid layout is built at zero offset and
   * shifted so the item's grid cell centre sits at the origin, minus the pan. The source layout is
   * then interpolated toward that target with cubic ease-out. Finally gridOffsetDiff is added and
   * z-indexes are sorted around the item.
   */
  fun layoutInfoWithGridTransition(
      position: Position,
      normalizedProgress: Float,
      panDiff: Offset,
      gridOffsetDiff: Offset
  ): LayoutInfo {

    val gridModel =
        copy(
            offset = Offset.Zero,
            attributes = calculateGridAttributes(
                columnCount,
                swiperSize,
                model
            ),
            transition = LayoutTransition(
                progress = 1f,
                state = LayoutTransition.State.Running,
                sourceInfo = this
            )
        )

    val itemAttribute =
        gridModel.attributes
            .firstOrNull { it.ids.contains(position.modelItemId) }

    val gridOffsetWithPanVelocity =
        gridModel.copy(
            offset = gridModel.offsetState.value - panDiff + Offset(
                itemAttribute?.rect?.center?.x ?: 0f,
                itemAttribute?.rect?.center?.y ?: 0f
            )
        )

    // The first call has no sourceInfo and uses itself. Later calls keep passing the original, so
    // every step interpolates from the same starting layout rather than from the previous step.
    val sourceInfo = this.transition.sourceInfo ?: this

    // Progress is compounded and capped at 1. For example, progress 1 with normalizedProgress 0.8
    // gives 0.8, which is passed to the interpolation as fraction 0.2.
    val updatedTransitionProgress =
        min(1f, this.transition.progress * normalizedProgress)

    val newLayoutInfo =
        interpolateLayoutInfo(
            sourceInfo,
            gridOffsetWithPanVelocity,
            1 - updatedTransitionProgress,
            ::cubicEaseOutInterpolation
        )

    // Applied after interpolation, so this extra shift is not eased.
    val finalOffset = newLayoutInfo.offsetState.value + gridOffsetDiff

    val transitionAttribute =
        newLayoutInfo.attributes
            .indexOfFirst { it.ids.contains(position.modelItemId) }

    val finalLayoutInfo =
        newLayoutInfo
            .copy(
                offset = finalOffset,
                attributes =
                    sortZIndex(transitionAttribute, newLayoutInfo.attributes),
                transition =
                    LayoutTransition(
                        progress = updatedTransitionProgress,
                        state = LayoutTransition.State.Running,
                        sourceInfo = sourceInfo
                    )
            )
    return finalLayoutInfo
  }

  /**
   * Builds the settled grid layout for a possibly new swiper size. The vertical offset places the
   * item's cell centre in the middle of the area below the toolbar. For example, centre y 1500,
   * height 2000 and toolbar 200 give 1500 - 900 - 200 = 400. An item not found in the grid counts
   * as centre 0, and the clamp then pins it to -toolbarHeight.
   */
  fun layoutInfoGrid(position: Position, swiperSize: IntSize = this.swiperSize): LayoutInfo {
    val gridAttr =
        calculateGridAttributes(
            this.columnCount,
            swiperSize,
            this.model
        )

    val item =
        gridAttr
            .firstOrNull { it.ids.contains(position.modelItemId) }

    val offset =
        (item?.rect?.center?.y ?: 0f) -
            (swiperSize.height - this.toolbarHeight) / 2 -
            this.toolbarHeight

    val finalOffset =
        offset
            .coerceIn(-this.toolbarHeight, maxOffsetOf(contentSizeOf(gridAttr)).y)

    val itemIndex =
        gridAttr
            .indexOfFirst { it.ids.contains(position.modelItemId) }
    // Sorting puts the item's row on top, so it draws above its neighbours during the grid
    // animation.
    val finalAttr = this.sortZIndex(itemIndex, gridAttr)
    val gridModel =
        this.copy(
            offset = Offset(0f, finalOffset),
            swiperSize = swiperSize,
            attributes = finalAttr,
            transition = LayoutTransition(
                progress = 0f,
                state = LayoutTransition.State.Grid,
                sourceInfo = this
            )
        )

    return gridModel
  }

  /**
   * Convenience overload that locates the item by id and delegates to the index-based sorter. An
   * unknown item gives index -1 and leaves z-indexes unchanged.
   */
  fun sortZIndex(position: Position, attributes: List<ItemLayoutAttributes>): List<ItemLayoutAttributes> =
      sortZIndex(attributes.indexOfFirst { it.ids.contains(position.modelItemId) }, attributes)

  // Items further away (in rows) from the given item get a lower z-index.
  fun sortZIndex(
      potentialLoneItemIndex: Int,
      attributes: List<ItemLayoutAttributes>,
      columnCount: Int = this.columnCount
  ): List<ItemLayoutAttributes> {
    return when {
      // An index of -1 or past the end keeps every z-index and only returns copies.
      potentialLoneItemIndex < 0 || potentialLoneItemIndex >= attributes.size -> {
        attributes.map { it.copy(zIndex = it.zIndex) }
      }
      else -> {
        // Items flagged skipFromGridLayout occupy no grid cell, so they are removed from the row
        // count.
        val itemsBeforeInContentSpace: Int =
            attributes.subList(0, potentialLoneItemIndex).count { it.skipFromGridLayout }
        // Row of the chosen item. For example, index 5 with one skipped item before it and 2
        // columns gives (5 - 1) / 2 = row 2.
        val lone = (potentialLoneItemIndex - itemsBeforeInContentSpace) / columnCount
        var skippedItems = 0
        // skippedItems grows as the list is walked, so each item's row uses only the skips up to
        // and including itself. The z-index is minus the row distance. With the chosen item on row
        // 2, index 9 after one skip gives row 4 and z-index -2.
        attributes.mapIndexed { index, itemLayoutAttributes ->
          if (itemLayoutAttributes.skipFromGridLayout) {
            skippedItems++
          }
          itemLayoutAttributes.copy(
              zIndex = -abs(lone - (index - skippedItems) / columnCount).toFloat()
          )
        }
      }
    }
  }

  /**
   * Applies a relative drag. While a transition is running the layout is frozen and returned as
   * is.
   */
  fun layoutInfoWithPan(delta: Offset): LayoutInfo =
      when (this.transition.state) {
        LayoutTransition.State.Running -> {
          this
        }
        LayoutTransition.State.Pages -> {
          // Dragging left (negative delta.x) moves the offset right, clamped to [0, maxOffset.x].
          val x = (this.offsetState.value.x - delta.x).coerceIn(0f, maxOffset.x)
          // Only the first attribute with zoom above 1 is treated as the zoomed item.
          val index = attributes.indexOfFirst { it.zoom > 1 }
          if (index == -1) {
            this.copy(offset = this.offsetState.value.copy(x = x))
          } else {
            val attr = attributes[index]
            // A zoomed item no taller than the viewport gets no vertical pan. A taller one is
            // panned by moving its rect rather than the offset.
            if (attr.rect.height <= swiperSize.height) {
              this.copy(offset = this.offsetState.value.copy(x = x))
            } else {
              // The top is kept between swiper height minus item height and 0, so no gap shows
              // above or below. For example, a 3000-tall item in a 2000-tall swiper allows tops
              // from -1000 to 0.
              val yOffset =
                  (attributes[index].rect.top + delta.y)
                      .coerceIn(
                          swiperSize.height - (attr.rect.bottom - attr.rect.top),
                          0f
                      )
              val newAttr = attr.moveTo(Offset(attr.rect.left, yOffset))
              val newAttributes = this.attributes.toMutableList()
              newAttributes[index] = newAttr

              this.copy(
                  offset = this.offsetState.value.copy(x = x),
                  attributes = newAttributes
              )
            }
          }
        }
        LayoutTransition.State.Grid -> {
          // Measures how far the unclamped new y would fall outside [-toolbarHeight, maxOffset.y].
          // The result is 0 when the new y is in range.
          val outOfBoundsX =
              offsetState.value.y
                  .minus(delta.y)
                  .coerceIn(-toolbarHeight, maxOffset.y)
                  .minus(offsetState.value.y.minus(delta.y))
                  .absoluteValue

          // Damps the drag by the overshoot. With a bounce distance of 400 and a 100 px overshoot,
          // the drag is scaled by 0.75.
          val y = this.offsetState.value.y - (delta.y * (1 - outOfBoundsX / maxGridBounceDistance))

          this.copy(offset = this.offsetState.value.copy(y = y))
        }
      }

  /**
   * Unlike layoutInfoWithPan, delta is used as an absolute target: x is set to delta.x, clamped,
   * and a running transition again leaves the layout untouched.
   */
  fun layoutInfoWithOffset(delta: Offset): LayoutInfo =
      when (this.transition.state) {
        LayoutTransition.State.Running -> {
          this
        }
        LayoutTransition.State.Pages -> {
          val x = delta.x.coerceIn(0f, maxOffset.x)
          val index = attributes.indexOfFirst { it.zoom > 1 }
          if (index == -1) {
            this.copy(offset = this.offsetState.value.copy(x = x))
          } else {
            val attr = attributes[index]
            // A zoomed item shorter than the viewport is centred vertically. A taller one takes
            // top = rect.top - delta.y, clamped as in panning.
            val yOffset: Float =
                if (swiperSize.height > (attr.rect.bottom - attr.rect.top)) {
                  (swiperSize.height - (attr.rect.bottom - attr.rect.top)) / 2
                } else {
                  (attr.rect.top + -delta.y)
                      .coerceIn(
                          swiperSize.height - (attr.rect.bottom - attr.rect.top),
                          0f
                      )
                }
            // Flooring keeps the zoomed rect on whole pixels.
            val newAttr = attr.moveTo(Offset(attr.rect.left, floor(yOffset)))
            val newAttributes = this.attributes.toMutableList()
            newAttributes[index] = newAttr

            this.copy(offset = this.offsetState.value.copy(x = x), attributes = newAttributes)
          }
        }
        LayoutTransition.State.Grid -> {
          // In grid state, y is set directly to delta.y with no clamp or bounce.
          this.copy(offset = this.offsetState.value.copy(y = delta.y))
        }
      }

  /**
   * Rebuilds the layout for a new model. In pages state the offset jumps to the item's snapping
   * point. In grid state the offset is kept and only the grid is recalculated. The default copy
   * transition clears zoomedItem in both cases.
   */
  fun layoutWithUpdateModel(
      model: EditionsReaderModel,
      item: Position
  ): LayoutInfo =
      when (this.transition.state) {
        LayoutTransition.State.Running -> {
          this
        }
        LayoutTransition.State.Pages -> {
          val attributes = calculateAttributes(this.swiperSize, this.spacing, model)
          val offset = offsetForItem(attributes, item)

          copy(
              offset = offset,
              model = model,
              attributes = attributes
          )
        }

        LayoutTransition.State.Grid -> {
          var attributes: List<ItemLayoutAttributes> =
              calculateGridAttributes(
                  columnCount,
                  this.swiperSize,
                  model
              )
          copy(model = model, attributes = attributes)
        }
      }

  /**
   * The point is the current offset plus delta, in content coordinates. The result is false only
   * when the hit item carries an id whose spread is marked not zoomable. No hit, or no matching
   * spread, yields true.
   */
  fun offsetIsInAZoomableItem(delta: Offset): Boolean {
    val point = Offset(this.offsetState.value.x + delta.x, this.offsetState.value.y + delta.y)
    val item = this.attributes.firstOrNull { it.rect.contains(point) }
    if (item != null) {
      item.ids.forEach { id ->
        val spread = this.model.spreads.firstOrNull { it.contentIds.contains(id) }

        if (spread != null && !spread.isZoomable) {
          return false
        }
      }
    }
    return true
  }

  /**
   * Returns null when the point hits no item. Otherwise the page under the point is chosen by
   * comparing x with the rect's midpoint. For example, left 1000, right 3000 and x 2500 give page
   * 1. Unzoomed attributes are then looked up at the same index, which assumes the same item
   * order, and the offset snaps to that page.
   */
  fun resetZoom(itemOffset: Offset): LayoutInfo? {
    val zoomedItemIndex = this.attributes.indexOfFirst { it.rect.contains(itemOffset) }
    if (zoomedItemIndex == -1) {
      return null
    }
    val zoomedItem = this.attributes[zoomedItemIndex]
    val pageIndex =
        if (zoomedItem.snappingPoints.size == 2) {
          if (itemOffset.x <
              zoomedItem.rect.left + (zoomedItem.rect.right + -zoomedItem.rect.left) / 2
          ) {
            0
          } else {
            1
          }
        } else {
          0
        }

    val attributes = calculateAttributes(this.swiperSize, this.spacing, this.model)
    val attribute = attributes[zoomedItemIndex]
    val x =
        if (attribute.snappingPoints.size == 2) {
          attribute.snappingPoints[pageIndex]
        } else {
          attribute.snappingPoints[0]
        }

    return copy(offset = this.offsetState.value.copy(x = x), attributes = attributes)
  }

  /**
   * Unzooms every item while keeping the view anchored. Each item whose left edge lies before the
   * current x shrinks, and the shrinkage is subtracted from x. For example, an item going from
   * 2000 to 1000 wide, padding equal, moves x from 3500 to 2500. The result is constructed
   * directly, so transition and columnCount take constructor defaults.
   */
  fun resetZoom(): LayoutInfo {
    val baseOffset = this.offsetState.value.x

    val zoomAttributes = calculateAttributes(this.swiperSize, this.spacing, this.model)
    var correctionOffset = 0f

    this.attributes.forEachIndexed { index, attribute ->
      if (attribute.rect.left < baseOffset) {
        val zoomAttribute = zoomAttributes[index]
        correctionOffset +=
            (attribute.rect.width + attribute.padding.width) -
            (zoomAttribute.rect.width + zoomAttribute.padding.width)
      }
    }

    return LayoutInfo(
        offset = this.offsetState.value.copy(x = baseOffset - correctionOffset),
        attributes = zoomAttributes,
        contentPadding = this.contentPadding,
        swiperSize = this.swiperSize,
        toolbarHeight = this.toolbarHeight,
        model = this.model
    )
  }

  /**
   * Applies a relative pinch step. The focus point is offset plus panDiff in content coordinates.
   * When no item contains it, the layout is returned unchanged.
   */
  fun layoutInfoWithZoom(
      panDiff: Offset,
      normalizedDelta: Float,
      gridOffsetDiff: Offset,
      zoomGesture: ItemLayoutAttributes? = null
  ): LayoutInfo {
    val currentOffset = this.offsetState.value
    val focusPoint =
        Offset(currentOffset.x + panDiff.x, currentOffset.y + panDiff.y)
    val itemIndex = this.attributes.indexOfFirst { it.rect.contains(focusPoint) }

    if (itemIndex == -1) {
      return this
    }

    val item = this.attributes[itemIndex]
    val offsetWithinItem =
        Offset(focusPoint.x - item.rect.left, focusPoint.y - item.rect.top)
    // Scaling the focus's position inside the item gives its drift. For example, (300, 400) inside
    // the item at factor 1.5 drifts by (150, 200), and the offset must follow that drift to keep
    // the focus still.
    val modifiedFocusX = offsetWithinItem.x * normalizedDelta
    val modifiedFocusY = offsetWithinItem.y * normalizedDelta
    val offsetDiff =
        Offset(modifiedFocusX - offsetWithinItem.x, modifiedFocusY - offsetWithinItem.y)
    val newZoom = item.zoom * normalizedDelta
    // The new top is moved up by the vertical drift, shifted by gridOffsetDiff and floored. The
    // zoom compounds on the item's current zoom.
    val zoomAttrs =
        AppliedZoom(itemIndex, newZoom, floor(item.rect.top - offsetDiff.y + gridOffsetDiff.y))
    val attributes = calculateAttributes(this.swiperSize, this.spacing, this.model, zoomAttrs)
    val zoomedItemAttributes = attributes[itemIndex]

    // When zooming changes the item's left padding, the item shifts by that change, so the change
    // is removed from the horizontal drift.
    val modifiedOffsetDiffX =
        if (zoomedItemAttributes.padding.left > 0) {
          val diff = item.padding.left - zoomedItemAttributes.padding.left
          offsetDiff.x - diff
        } else {
          offsetDiff.x
        }

    val newOffset =
        Offset(
            modifiedOffsetDiffX + currentOffset.x - gridOffsetDiff.x,
            this.offsetState.value.y
        )

    // Unlike the default copy, this keeps the gesture's item on the transition as zoomedItem.
    return this.copy(
        offset = newOffset,
        attributes = attributes,
        transition = this.transition.copy(zoomedItem = zoomGesture)
    )
  }

  /**
   * normalizedDelta is an absolute target zoom here. The step factor is the target divided by the
   * current zoom, so 3 over 2 gives 1.5. The focus is moved toward the viewport centre instead of
   * being held in place.
   */
  fun layoutInfoWithZoomStable(panDiff: Offset, normalizedDelta: Float): LayoutInfo {
    val currentOffset = this.offsetState.value
    val focusPoint =
        Offset(currentOffset.x + panDiff.x, currentOffset.y + panDiff.y)
    val itemIndex = this.attributes.indexOfFirst { it.rect.contains(focusPoint) }

    if (itemIndex == -1) {
      return this
    }

    val item = this.attributes[itemIndex]
    val naturalZoom = normalizedDelta / item.zoom

    val offsetWithinItem =
        Offset(focusPoint.x - item.rect.left, focusPoint.y - item.rect.top)
    val modifiedFocusX = offsetWithinItem.x * naturalZoom
    val modifiedFocusY = offsetWithinItem.y * naturalZoom
    val swiperCenter = Offset(this.swiperSize.width / 2f, this.swiperSize.height / 2f)

    // fixedFocus is the content point at the viewport centre. focusCenterDiff is how far the focus
    // must travel to reach it.
    val fixedFocus = Offset(currentOffset.x + swiperCenter.x, currentOffset.y + swiperCenter.y)
    val offsetDiff =
        Offset(modifiedFocusX - offsetWithinItem.x, modifiedFocusY - offsetWithinItem.y)
    val focusCenterDiff = Offset(fixedFocus.x - focusPoint.x, fixedFocus.y - focusPoint.y)

    val zoomedTransformedItemHeight = (item.rect.height * naturalZoom)
    val barHeight = this.swiperSize.height

    // A scaled item shorter than the viewport is centred. Otherwise its top is chosen so the focus
    // lands near the centre, then clamped so no gap shows.
    val yOffset =
        if (zoomedTransformedItemHeight < barHeight) {
          (barHeight - zoomedTransformedItemHeight) / 2
        } else {
          (item.rect.top + -offsetDiff.y + focusCenterDiff.y)
              .coerceIn(
                  barHeight - zoomedTransformedItemHeight,
                  0f
              )
        }

    val newYOffset = floor(yOffset)

    val zoomAttrs =
        AppliedZoom(itemIndex, normalizedDelta, newYOffset)

    val attributes = calculateAttributes(this.swiperSize, this.spacing, this.model, zoomAttrs)
    val zoomedItemAttributes = attributes[itemIndex]

    val diff = item.padding.left - zoomedItemAttributes.padding.left
    val modifiedOffsetDiffX = offsetDiff.x - diff

    // When the zoomed item fits the viewport width, x snaps to its first snapping point. Otherwise
    // x follows the focus and is clamped so the viewport stays within the item's rect.
    val newOffsetX =
        if (zoomedItemAttributes.rect.width <= this.swiperSize.width) {
          zoomedItemAttributes.snappingPoints.firstOrNull() ?: currentOffset.x
        } else {
          (modifiedOffsetDiffX + currentOffset.x - focusCenterDiff.x)
              .coerceIn(
                  zoomedItemAttributes.rect.left,
                  zoomedItemAttributes.rect.right - this.swiperSize.width
              )
        }

    val newOffset = Offset(newOffsetX, this.offsetState.value.y)
    return this.copy(offset = newOffset, attributes = attributes)
  }

  /**
   * Produces the settled, unzoomed pages layout. z-indexes are sorted around the item, the offset
   * sits at its snapping point with y 0, and the state becomes Pages at progress 1.
   */
  fun stableLayoutInfo(item: Position): LayoutInfo {
    val baseAttributes =
        calculateAttributes(this.swiperSize, this.spacing, this.model)
    val itemIndex =
        baseAttributes.indexOfFirst { it.ids.contains(item.modelItemId) }
    val attributes = sortZIndex(itemIndex, baseAttributes)
    val offset = stableOffsetForItem(attributes, item)

    return copy(
        offset = offset,
        attributes = attributes,
        transition =
            LayoutTransition(
                state = LayoutTransition.State.Pages,
                progress = 1f
            )
    )
  }

  /**
   * Relayouts for a new viewport size. If the item is the zoomed one, its zoom and top are
   * reapplied at the new size, and the horizontal position is kept as a fraction of the item's
   * width. For example, 300 px past the snapping point on a 1200-wide item is 0.25, which becomes
   * 400 px on a 1600-wide item. Otherwise the layout is recalculated unzoomed and snapped to the
   * item.
   */
  fun layoutWithSize(size: IntSize, item: Position): LayoutInfo {
    val attr =
        attributes.firstOrNull { it.zoom > 1 }
    val zoomedItem =
        if (attr == null || !attr.ids.contains(item.modelItemId)) {
          null
        } else {
          attr
        }

    return if (zoomedItem != null) {
      val zoomIndex = attributes.indexOf(zoomedItem)
      val update =
          AppliedZoom(
              zoomIndex,
              zoomedItem.zoom,
              zoomedItem.rect.top
          )

      val replacementAttributes = calculateAttributes(size, this.spacing, this.model, update)
      val replacementOffset = offsetForItem(replacementAttributes, item)
      val itemOffset = offsetForItem(attributes, item)

      val offsetFromItem = this.offsetState.value.x - itemOffset.x
      val itemAttr = attributes.firstOrNull { it.ids.contains(item.modelItemId) }

      if (itemAttr != null) {
        val replacementItemAttr =
            replacementAttributes
                .firstOrNull { it.ids.contains(item.modelItemId) } ?: return this
        val offsetPercentile = offsetFromItem / (itemAttr.rect.right - itemAttr.rect.left)
        val offsetFromReplacementItem =
            offsetPercentile * (replacementItemAttr.rect.right - replacementItemAttr.rect.left)

        val deltaOffset = replacementOffset + Offset(offsetFromReplacementItem, 0f)
        this.copy(
            offset = deltaOffset,
            swiperSize = size,
            attributes = replacementAttributes
        )
      } else {
        this
      }
    } else {
      val x = calculateAttributes(size, this.spacing, this.model)
      this.copy(
          offset = offsetForItem(x, item),
          swiperSize = size,
          attributes = x
      )
    }
  }
}

/**
 * Spacing is half the horizontal padding plus a quarter of that half, using integer division. For
 * example, a padding width of 50 gives 25 + 6 = 31.
 */
fun calculateSpacing(padding: Padding): Int {
  val xSpacing = padding.width.toInt() / 2
  return xSpacing + (xSpacing / 4)
}
