package fi.selbenix.common.appconfig.n3k

/**
 * The side a text aligns to, as TextAlignment.getSide reports it.
 */
enum class TextSide {
    LEFT,
    CENTER,
    RIGHT,
}
