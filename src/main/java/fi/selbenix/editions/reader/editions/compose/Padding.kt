package fi.selbenix.editions.reader.editions.compose

/**
 * Padding on each edge, with the combined horizontal and vertical extents.
 */
data class Padding(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    constructor(left: Int, top: Int, right: Int, bottom: Int) :
            this(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    /**
     * Set once at construction, so Padding(8, 4, 8, 4) gives width 16. These are not part of
     * equals or copy.
     */
    var width: Float = left + right
    var height: Float = top + bottom

    companion object {
        val Zero = Padding(0f, 0f, 0f, 0f)
    }
}
