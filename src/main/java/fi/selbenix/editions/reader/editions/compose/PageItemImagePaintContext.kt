package fi.selbenix.editions.reader.editions.compose

import android.graphics.Paint

/**
 * The paint a page item draws its bitmaps, tiles and placeholder with. Bitmap filtering keeps
 * scaled page images smooth.
 */
class PageItemImagePaintContext {
    val paint: Paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
}
