/*
 * Lays out every spread of an EditionsReaderModel side by side in one horizontal strip and returns
 * one ItemLayoutAttributes per spread, in order. calculateAttributes walks the spreads once and
 * carries xPosition forward: each item's rect starts at xPosition plus its leading padding. The
 * next xPosition is that rect's right edge plus its trailing padding plus spreadSpacing, so the
 * padding is what positions a page or pair within the view. Portrait uses the whole view as one
 * page slot, landscape uses half of it. An optional AppliedZoom, read through zoomForIndex, scales
 * and repositions only the spread whose index it names.
 */
package fi.selbenix.editions.reader.editions.compose.layouts

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.editions.compose.ItemLayoutAttributes
import fi.selbenix.editions.reader.editions.compose.Padding
import fi.selbenix.editions.reader.editions.compose.fitIn
import kotlin.math.ceil
import kotlin.math.floor

internal fun calculateAttributes(
  size: IntSize,
  spreadSpacing: Int,
  model: EditionsReaderModel,
  zoom: AppliedZoom? = null
): List<ItemLayoutAttributes> {
  if (size.width == 0 || size.height == 0) {
    return listOf()
  }

  val isPortrait = LayoutUtils.isPortrait(size)
  // In landscape a single page gets half of the available width
  val slotSize = if (isPortrait) {
    size
  } else {
    IntSize(width = size.width / 2, height = size.height)
  }

  val result = ArrayList<ItemLayoutAttributes>()
  var xPosition = 0

  for (index in model.spreads.indices) {
    // Snapping points are strip x offsets marking where this item's view positions begin.
    val headers = ArrayList<Float>()
    val zoomFactor = zoomForIndex(index, zoom)

    // This shadows the model parameter, so from here model is the current spread.
    val model = model.spreads[index]
    var leftRect = Rect.Zero
    var centerRect = Rect.Zero

    val padding: Padding
    val itemSize: IntSize

    if (isPortrait) {
      when (model) {
        is EditionsSpreadModel.Ad -> {
          // Ads take the full view size with no padding, so each one fills exactly one view width.
          headers += xPosition.toFloat()
          padding = Padding.Zero
          itemSize = IntSize(width = size.width, height = size.height)
        }
        is EditionsSpreadModel.Cover, is EditionsSpreadModel.Back -> {
          val page = when (model) {
            is EditionsSpreadModel.Cover -> model.page
            is EditionsSpreadModel.Back -> model.page
            else -> throw NoWhenBranchMatchedException()
          }

          val fit = page.size.fitIn(slotSize)
          val fitSize = IntSize(
            floor(fit.width * zoomFactor).toInt(),
            floor(fit.height * zoomFactor).toInt()
          )

          // The page is centred with any odd leftover pixel going right or bottom; for example,
          // width 1001 and page 600 give left 200 and right 201. When zoom makes the page larger
          // than the view the gaps go negative and are clamped to 0.
          val horizontalPadding = size.width - fitSize.width
          val paddingToLeft = horizontalPadding / 2
          val paddingToRight = (horizontalPadding % 2) + paddingToLeft
          val right = if (paddingToRight < 0) 0 else paddingToRight
          val left = if (paddingToLeft < 0) 0 else paddingToLeft

          val verticalPadding = size.height - fitSize.height
          val paddingToTop = verticalPadding / 2
          val paddingToBottom = (verticalPadding % 2) + paddingToTop
          val top = if (paddingToTop < 0) 0 else paddingToTop
          val bottom = if (paddingToBottom < 0) 0 else paddingToBottom

          headers += xPosition.toFloat()
          padding = Padding(left, top, right, bottom)

          itemSize = fitSize

          // A back page is reported as the left page rect, and a cover as centerRect, which
          // becomes rightItemRect.
          if (model is EditionsSpreadModel.Back) {
            leftRect = Rect(0f, 0f, fitSize.width.toFloat(), fitSize.height.toFloat())
          } else if (model is EditionsSpreadModel.Cover) {
            centerRect = Rect(0f, 0f, fitSize.width.toFloat(), fitSize.height.toFloat())
          }
        }
        is EditionsSpreadModel.Spread -> {
          val leftFit = model.left.size.fitIn(slotSize)
          val rightFit = model.right.size.fitIn(slotSize)

          val leftFitSize = IntSize(
            floor(leftFit.width * zoomFactor).toInt(),
            floor(leftFit.height * zoomFactor).toInt()
          )
          val rightFitSize = IntSize(
            floor(rightFit.width * zoomFactor).toInt(),
            floor(rightFit.height * zoomFactor).toInt()
          )

          val height = maxOf(leftFitSize.height, rightFitSize.height)
          val width = leftFitSize.width + rightFitSize.width

          // The leading padding would centre the left page in the view and the trailing padding
          // would centre the right page, and both are clamped at 0 when zoomed.
          val paddingToLeft = maxOf((size.width - leftFitSize.width) / 2, 0)
          val paddingToRight = maxOf((size.width - rightFitSize.width) / 2, 0)

          val leftPaddingVertical = slotSize.height - leftFitSize.height
          val rightPaddingVertical = slotSize.height - rightFitSize.height
          val leftVerticalPadding =
            leftPaddingVertical / 2 + (leftPaddingVertical % 2)
          val rightVerticalPadding =
            rightPaddingVertical / 2 + (rightPaddingVertical % 2)
          // Top takes the smaller half-gap and bottom the smaller half-gap plus its odd pixel, so
          // the taller page decides the vertical padding.
          val top = maxOf(minOf(leftPaddingVertical / 2, rightPaddingVertical / 2), 0)
          val bottom = maxOf(minOf(leftVerticalPadding, rightVerticalPadding), 0)

          // A portrait spread gets two snapping points: the item start and that start plus the
          // left page's width.
          headers += xPosition.toFloat()
          headers += xPosition.toFloat() + leftFitSize.width
          padding = Padding(
            left = paddingToLeft,
            top = top,
            right = paddingToRight,
            bottom = bottom
          )
          itemSize = IntSize(width = width, height = height)

          // The shorter page is centred vertically against the taller one, so at most one of y and
          // y2 is non-zero.
          val y = maxOf(rightFitSize.height - leftFitSize.height, 0) / 2f

          leftRect = Rect(
            top = floor(y),
            bottom = leftFitSize.height + ceil(y),
            left = 0f,
            right = leftFitSize.width.toFloat()
          )

          val y2 = maxOf(leftFitSize.height - rightFitSize.height, 0) / 2f

          centerRect = Rect(
            top = floor(y2),
            bottom = rightFitSize.height + ceil(y2),
            left = leftFitSize.width.toFloat(),
            right = rightFitSize.width + leftFitSize.width.toFloat()
          )
        }
      }
    } else {
      // In landscape each item has a single snapping point at its start.
      headers += xPosition.toFloat()
      when (model) {
        is EditionsSpreadModel.Ad -> {
          padding = Padding.Zero
          itemSize = IntSize(width = size.width, height = size.height)
        }
        is EditionsSpreadModel.Back -> {
          val fit = model.page.size.fitIn(slotSize)
          val fitSize = IntSize(
            floor(fit.width * zoomFactor).toInt(),
            floor(fit.height * zoomFactor).toInt()
          )

          // Item plus padding spans one view width, with the page in the left half of a centred
          // two-page area: width 2000 and page 900 give delta 200, left 100 and right 2000 - 100 -
          // 900 = 1000. If two pages are wider than the view, left is 0 and right takes the rest.
          val horizontalDelta = size.width - (fitSize.width * 2)
          val paddingToLeft = horizontalDelta / 2

          val left = if (paddingToLeft > 0) {
            maxOf(paddingToLeft, 0)
          } else {
            0
          }

          val right = if (paddingToLeft > 0) {
            maxOf(
              size.width - left - fitSize.width,
              0
            )
          } else {
            maxOf(size.width - fitSize.width, 0)
          }

          val verticalPadding = size.height - fitSize.height
          val paddingToTop = verticalPadding / 2
          val paddingToBottom = (verticalPadding % 2) + paddingToTop
          val top = if (paddingToTop < 0) 0 else paddingToTop
          val bottom = if (paddingToBottom < 0) 0 else paddingToBottom

          padding = Padding(left, top, right, bottom)
          itemSize = fitSize
          leftRect = Rect(0f, 0f, fitSize.width.toFloat(), fitSize.height.toFloat())
        }
        is EditionsSpreadModel.Cover -> {
          val fit = model.page.size.fitIn(slotSize)
          val fitSize = IntSize(
            floor(fit.width * zoomFactor).toInt(),
            floor(fit.height * zoomFactor).toInt()
          )
          // This is computed exactly as for the back page and swapped when padding is built, so
          // with the numbers above the cover gets left 1000 and right 100.
          val horizontalDelta = size.width - (fitSize.width * 2)
          val paddingToLeft = horizontalDelta / 2

          val left = if (paddingToLeft > 0) {
            maxOf(paddingToLeft, 0)
          } else {
            0
          }

          val right = if (paddingToLeft > 0) {
            maxOf(
              size.width - left - fitSize.width,
              0
            )
          } else {
            maxOf(size.width - fitSize.width, 0)
          }

          val verticalPadding = size.height - fitSize.height
          val paddingToTop = verticalPadding / 2
          val paddingToBottom = (verticalPadding % 2) + paddingToTop

          val top = if (paddingToTop < 0) 0 else paddingToTop
          val bottom = if (paddingToBottom < 0) 0 else paddingToBottom

          // The cover sits on the right half, so the horizontal padding is mirrored
          padding = Padding(right, top, left, bottom)
          itemSize = fitSize
          centerRect = Rect(0f, 0f, fitSize.width.toFloat(), fitSize.height.toFloat())
        }
        is EditionsSpreadModel.Spread -> {
          val leftFit = model.left.size.fitIn(slotSize)
          val rightFit = model.right.size.fitIn(slotSize)
          val leftFitSize = IntSize(
            floor(leftFit.width * zoomFactor).toInt(),
            floor(leftFit.height * zoomFactor).toInt()
          )
          val rightFitSize = IntSize(
            floor(rightFit.width * zoomFactor).toInt(),
            floor(rightFit.height * zoomFactor).toInt()
          )

          // Each page is pushed against the middle of the view; for example, width 2000 with pages
          // 900 and 850 gives left padding 100 and right padding 150.
          val halfWidth = (size.width / 2)
          val leftPadding = maxOf(halfWidth - leftFitSize.width, 0)
          val rightPadding = maxOf(halfWidth - rightFitSize.width, 0)

          val leftPaddingVertical = slotSize.height - leftFitSize.height
          val rightPaddingVertical = slotSize.height - rightFitSize.height
          val leftVerticalPadding =
            leftPaddingVertical / 2 + (leftPaddingVertical % 2)
          val rightVerticalPadding =
            rightPaddingVertical / 2 + (rightPaddingVertical % 2)
          val top = maxOf(minOf(leftPaddingVertical / 2, rightPaddingVertical / 2), 0)
          val bottom = maxOf(minOf(leftVerticalPadding, rightVerticalPadding), 0)

          // The item size is the two page widths added together and the taller page's height.
          val horizontalPadding = leftFitSize.width + rightFitSize.width
          val verticalPadding = maxOf(leftFitSize.height, rightFitSize.height)

          padding = Padding(leftPadding, top, rightPadding, bottom)

          val y = maxOf(rightFitSize.height - leftFitSize.height, 0) / 2f

          leftRect = Rect(
            top = floor(y),
            bottom = leftFitSize.height + ceil(y),
            left = 0f,
            right = leftFitSize.width.toFloat()
          )

          val y2 = maxOf(leftFitSize.height - rightFitSize.height, 0) / 2f

          centerRect = Rect(
            top = floor(y2),
            bottom = rightFitSize.height + ceil(y2),
            left = leftFitSize.width.toFloat(),
            right = rightFitSize.width + leftFitSize.width.toFloat()
          )

          itemSize = IntSize(
            width = horizontalPadding,
            height = verticalPadding
          )
        }
      }
    }

    val left = xPosition.toFloat() + padding.left
    // The zoomed item takes its vertical offset from AppliedZoom, and every other item uses its
    // top padding.
    val top = if (zoom != null && zoom.index == index) zoom.yPosition else padding.top.toFloat()
    val rect = Rect(
      left = left,
      top = top,
      right = left + itemSize.width.toFloat(),
      bottom = top + itemSize.height.toFloat()
    )

    val itemRectAttribute = ItemLayoutAttributes(
      index = index,
      rect = rect,
      leftItemRect = leftRect,
      rightItemRect = centerRect,
      padding = padding,
      snappingPoints = headers,
      ids = model.contentIds,
      zoom = if (zoom?.index == index) zoom.zoom else 1f,
      skipFromGridLayout = model is EditionsSpreadModel.Ad
    )
    result += itemRectAttribute
    // For example, rect right 1100.0, trailing padding 1000 and spacing 16 put the next item at
    // 2116, truncated to Int.
    xPosition = (itemRectAttribute.rect.right + itemRectAttribute.padding.right + spreadSpacing).toInt()
  }
  return result
}

/**
 * Returns the zoom factor only for the index the zoom names, and 1 when zoom is null or for any
 * other index.
 */
private fun zoomForIndex(index: Int, zoom: AppliedZoom?): Float {
  zoom ?: return 1f
  return if (zoom.index == index) {
    zoom.zoom
  } else {
    1f
  }
}
