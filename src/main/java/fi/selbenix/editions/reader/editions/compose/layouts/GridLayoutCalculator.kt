/*
 * Computes grid positions for every spread of an EditionsReaderModel and returns one
 * ItemLayoutAttributes per spread, in spread order. calculateGridAttributes derives spacing, cell
 * width and row height from the view size and the model's page aspect ratio. It places each spread
 * in a row-major cell and then asks leftItemRect and rightItemRect where each page sits inside
 * that cell. Ads reuse the cell of the item before them and are flagged skipFromGridLayout.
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
import kotlin.math.round

internal fun calculateGridAttributes(
  columns: Int = 2,
  size: IntSize,
  model: EditionsReaderModel
): List<ItemLayoutAttributes> {
  if (size.width == 0 || size.height == 0) {
    return listOf()
  }

  // One spacing value is used for every gap, including the outer margins. For example, width 1000
  // gives spacing 20, so with two columns availableWidth = floor((1000 - 60) / 2) = 470 and
  // availableHeight (half a cell) = 235.
  val horizontalSpacing = round(size.width * 0.02f)
  val verticalSpacing = horizontalSpacing

  val availableWidth = floor((size.width - ((columns + 1) * horizontalSpacing)) / columns)
  val availableHeight = availableWidth / 2f

  val pageRatio = model.pageSize.width.toFloat() / model.pageSize.height
  // This is the height of a page that is half a cell wide at the model's page ratio, and it also
  // serves as the row height.
  val pageHeight = floor(availableHeight / pageRatio)
  var adsCount = 0
  return model.spreads.mapIndexed { index, item ->
    if (item is EditionsSpreadModel.Ad) {
      // The counter rises before the cell index is computed, so an ad maps to the same cell as the
      // item before it: for [Cover, Ad, Spread] the cover and ad get cell 0 and the spread gets
      // cell 1.
      adsCount++
    }
    // Ads do not take a cell of their own in the grid
    val xIndex = (index - adsCount) % columns
    val yIndex = floor((index - adsCount) / columns.toFloat())

    // A cover is shifted half a cell right, and through divider covers and backs are half a cell
    // wide, so each fills one half of its cell.
    val xPosition = if (item is EditionsSpreadModel.Cover) {
      floor(availableHeight)
    } else {
      xIndex * (horizontalSpacing + availableWidth)
    }
    val yPosition = (yIndex * pageHeight) + ((yIndex + 1) * verticalSpacing)

    val divider = if (item is EditionsSpreadModel.Cover || item is EditionsSpreadModel.Back) {
      ceil(availableHeight)
    } else {
      availableWidth
    }

    val rect = Rect(
      left = (xPosition + horizontalSpacing),
      top = yPosition,
      right = xPosition + divider + horizontalSpacing,
      bottom = yPosition + pageHeight
    )

    val slotSize = IntSize(
      width = floor(availableWidth / 2.0).toInt(),
      height = pageHeight.toInt()
    )

    val contentRect = when (item) {
      is EditionsSpreadModel.Ad -> Rect.Zero
      is EditionsSpreadModel.Back -> leftItemRect(
        size = item.page.size,
        slotSize = slotSize
      )
      is EditionsSpreadModel.Cover -> Rect.Zero
      is EditionsSpreadModel.Spread -> leftItemRect(
        size = item.left.size,
        slotSize = slotSize
      )
    }

    // The cover's page starts at offset 0 because its rect already begins at mid-cell, while a
    // spread's right page starts after the left slot.
    val rightContentRect = when (item) {
      is EditionsSpreadModel.Ad -> Rect.Zero
      is EditionsSpreadModel.Cover -> rightItemRect(
        item.page.size,
        slotSize = slotSize,
        0
      )
      is EditionsSpreadModel.Spread -> rightItemRect(
        item.right.size,
        slotSize = slotSize,
        slotSize.width
      )
      is EditionsSpreadModel.Back -> Rect.Zero
    }

    ItemLayoutAttributes(
      index = index,
      rect = rect,
      leftItemRect = contentRect,
      rightItemRect = rightContentRect,
      padding = Padding.Zero,
      snappingPoints = emptyList(),
      ids = item.contentIds,
      zoom = 1f,
      skipFromGridLayout = item is EditionsSpreadModel.Ad
    )
  }
}

/**
 * Places the fitIn result against the slot's right edge and centres it vertically; for a vertical
 * gap of 5, top is 2 and bottom is height + 3.
 */
private fun leftItemRect(size: IntSize, slotSize: IntSize): Rect {
  val fit = size.fitIn(slotSize)
  val verticalSpacing = (slotSize.height - fit.height) / 2f
  return Rect(
    left = slotSize.width - fit.width.toFloat(),
    top = floor(verticalSpacing),
    right = slotSize.width.toFloat(),
    bottom = ceil(verticalSpacing) + fit.height
  )
}

/**
 * Uses the same vertical placement as leftItemRect, but the page starts at offsetWidth and extends
 * right by its fitted width.
 */
private fun rightItemRect(size: IntSize, slotSize: IntSize, offsetWidth: Int): Rect {
  val fit = size.fitIn(slotSize)
  val verticalSpacing = (slotSize.height - fit.height) / 2f
  return Rect(
    left = offsetWidth.toFloat(),
    top = floor(verticalSpacing),
    right = (offsetWidth + fit.width).toFloat(),
    bottom = ceil(verticalSpacing) + fit.height
  )
}
