package fi.selbenix.maggio.library.n3k

/**
 * What a tap target expression gave: a URL or "#anchor" string, an article, a
 * [SavedArticles.Toggle], a [TapAction] or [IgnoreTap].
 */
typealias DisplayTapTarget = Any

/**
 * A tap target that makes the tap go unhandled, so that the view under it gets it.
 */
object IgnoreTap
