/*
 * A rendered page is either one whole Bitmap or a TiledBitmap.
 */
package fi.selbenix.editions.reader.editions.rendering

import android.graphics.Bitmap
import fi.selbenix.editions.reader.rendering.TiledBitmap

sealed interface PageBitmap {
  data class Image(val bitmap: Bitmap) : PageBitmap
  data class TiledImage(val tiledBitmap: TiledBitmap) : PageBitmap
}
