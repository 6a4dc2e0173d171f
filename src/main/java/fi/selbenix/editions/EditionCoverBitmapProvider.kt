package fi.selbenix.editions

import android.graphics.Bitmap
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable

/**
 * Delivers an edition's cover as a bitmap scaled to fit the given size.
 */
interface EditionCoverBitmapProvider {
    fun coverBitmapForEdition(edition: Edition, size: IntSize, coverListener: (Bitmap?, CoverError?) -> Unit): Cancelable
}
