/*
 * Holds a Page with its NormalizedRect and zoom scale; unlike its sibling heatmap types it is not
 * serializable.
 */
package fi.selbenix.editions.reader.editions.analytics.heatmap

import fi.selbenix.editions.reader.editions.Page

data class PageVisibilityInfo(val page: Page, val normalizedRect: NormalizedRect, val zoomScale: Float)
