package fi.selbenix.editions

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable

/**
 * Delivers an edition's cover as a bitmap or as the encoded image bytes.
 */
interface EditionCoverProvider : EditionCoverBitmapProvider {
    fun coverBytesForEdition(edition: Edition, size: IntSize, listener: (ByteArray?, CoverError?) -> Unit): Cancelable
}
