package fi.selbenix.maggio.library.event

/** How the reader reached a page, as the events' "Gesture" attribute tells it. */
enum class Gesture(val value: String) {
    NONE("none"),
    TAP("tap"),
    LEFT_SWIPE("left_swipe"),
    RIGHT_SWIPE("right_swipe"),
}
