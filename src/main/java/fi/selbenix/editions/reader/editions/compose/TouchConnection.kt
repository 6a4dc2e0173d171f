package fi.selbenix.editions.reader.editions.compose

/**
 * Shared between the swiper's gesture detector and the items inside it that handle touches
 * themselves (ads). An item sets [type] to tell the detector whether it still may take the
 * gesture.
 */
class TouchConnection(var type: Type = Type.NONE) {
    enum class Type {
        /** No item claims the touch; the detector yields only to changes already consumed. */
        NONE,

        /** An item has not yet decided; the detector waits before starting a pan or zoom. */
        PENDING,

        /** The item left the gesture to the detector. */
        UNHANDLED,

        /** The item scrolls vertically itself; the detector cancels the gesture. */
        VERTICAL_HANDLED,
    }
}
