package fi.selbenix.maggio.library.ui

/**
 * The swipers that navigation can drive, by tab group id. A swiper is listed while it is resumed.
 */
object AutomaticNavigationController {
    val swiperScrollers: MutableMap<String, SwiperScroller> = mutableMapOf()
}
