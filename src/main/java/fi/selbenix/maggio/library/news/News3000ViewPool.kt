package fi.selbenix.maggio.library.news

import fi.selbenix.common.extensions.almostEquals
import fi.selbenix.maggio.library.n3k.LayoutPoint

// Where a gradient's start or end point lies on the filled rectangle, in unit coordinates:
// (0, 0) is the top left corner and (1, 1) the bottom right one.

private fun LayoutPoint.isAt(x: Double, y: Double): Boolean = this.x.almostEquals(x) && this.y.almostEquals(y)

fun LayoutPoint.isTop(): Boolean = isAt(0.5, 0.0)

fun LayoutPoint.isBottom(): Boolean = isAt(0.5, 1.0)

fun LayoutPoint.isLeft(): Boolean = isAt(0.0, 0.5)

fun LayoutPoint.isRight(): Boolean = isAt(1.0, 0.5)

fun LayoutPoint.isTopLeft(): Boolean = isAt(0.0, 0.0)

fun LayoutPoint.isTopRight(): Boolean = isAt(1.0, 0.0)

fun LayoutPoint.isBottomLeft(): Boolean = isAt(0.0, 1.0)

fun LayoutPoint.isBottomRight(): Boolean = isAt(1.0, 1.0)
