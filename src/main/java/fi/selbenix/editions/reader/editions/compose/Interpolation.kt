/*
 * Blends two LayoutInfo snapshots at a given fraction by applying one per-number easing function
 * to every offset, rect, padding, snapping point, zoom and zIndex. interpolateLayoutInfo walks the
 * items by index and hands each field to a helper. Every helper takes the same (start, end, t)
 * function, which defaults to linear. The result is a copy of the target, so any field that is not
 * blended keeps its target value.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.pow

/**
 * Eases t as 1 - (1 - t)^3. For example, t = 0.5 gives 0.875, so a move from 0 to 100 is already
 * at 87.5 halfway through.
 */
fun cubicEaseOutInterpolation(start: Float, end: Float, t: Float): Float {
	val tCubicEaseIn = (1.0f - (1.0 - t).pow(3.0).toFloat())
	return start * (1-tCubicEaseIn) + end * tCubicEaseIn
}

fun linealInterpolation(start: Float, end: Float, t: Float): Float {
	// t = 0 yields start and t = 1 yields end; t outside 0..1 extrapolates past them.
	return start + (end - start) * t
}

fun interpolateLayoutInfo(
	from: LayoutInfo,
	to: LayoutInfo,
	fraction: Float,
	interpolationMethod: (start: Float, end: Float, t: Float) -> Float = ::linealInterpolation,
	interpolateTransition: Boolean = false
): LayoutInfo {
	// Items are paired by index with the target, so the target needs at least as many attributes
	// as the source or this throws. Extra target items are dropped. The ids and skipFromGridLayout
	// values come from the source unblended.
	val attributes = from.attributes.mapIndexed { index, itemLayoutAttributesFrom ->
		val itemLayoutAttributesTo = to.attributes[index]
		ItemLayoutAttributes(
			index = index,
			rect = interpolateRect(itemLayoutAttributesFrom.rect, itemLayoutAttributesTo.rect, fraction, interpolationMethod),
			padding = interpolatePadding(itemLayoutAttributesFrom.padding, itemLayoutAttributesTo.padding, fraction, interpolationMethod),
			leftItemRect = interpolateRect(itemLayoutAttributesFrom.leftItemRect, itemLayoutAttributesTo.leftItemRect, fraction, interpolationMethod),
			rightItemRect = interpolateRect(itemLayoutAttributesFrom.rightItemRect, itemLayoutAttributesTo.rightItemRect, fraction, interpolationMethod),
			snappingPoints = interpolateSnappingPoints(itemLayoutAttributesFrom.snappingPoints, itemLayoutAttributesTo.snappingPoints, fraction, interpolationMethod),
			ids = itemLayoutAttributesFrom.ids,
			zoom = interpolationMethod(itemLayoutAttributesFrom.zoom, itemLayoutAttributesTo.zoom, fraction),
			zIndex = interpolationMethod(itemLayoutAttributesFrom.zIndex, itemLayoutAttributesTo.zIndex, fraction),
			skipFromGridLayout = itemLayoutAttributesFrom.skipFromGridLayout
		)
	}

	// Only when asked, the target transition is copied with a blended progress and its state
	// forced to Running; otherwise it is reused as is.
	val transition = if (interpolateTransition) {
		to.transition.copy(
			interpolationMethod(from.transition.progress, to.transition.progress, fraction),
			LayoutTransition.State.Running
		)
	} else to.transition

	// Offsets are read from offsetState.value at call time, not tracked over the animation.
	return to.copy(
		offset = interpolateOffset(from.offsetState.value, to.offsetState.value, fraction, interpolationMethod),
		attributes = attributes,
		transition = transition
	)
}

fun interpolateOffset(
	fromOffset: Offset,
	toOffset: Offset,
	fraction: Float,
	interpolationMethod: (start: Float, end: Float, t: Float) -> Float = ::linealInterpolation,
): Offset {
	return Offset(
		interpolationMethod(fromOffset.x, toOffset.x, fraction), interpolationMethod(fromOffset.y, toOffset.y, fraction)
	)
}

fun interpolatePadding(
	fromPadding: Padding,
	toPadding: Padding,
	fraction: Float,
	interpolationMethod: (start: Float, end: Float, t: Float) -> Float = ::linealInterpolation
): Padding {
	return Padding(
		interpolationMethod(fromPadding.left, toPadding.left, fraction),
		interpolationMethod(fromPadding.top, toPadding.top, fraction),
		interpolationMethod(fromPadding.right, toPadding.right, fraction),
		interpolationMethod(fromPadding.bottom, toPadding.bottom, fraction)
	)
}

fun interpolateRect(
	fromRect: Rect,
	toRect: Rect,
	fraction: Float,
	interpolationMethod: (start: Float, end: Float, t: Float) -> Float = ::linealInterpolation
): Rect {
	return Rect(
		interpolationMethod(fromRect.left, toRect.left, fraction),
		interpolationMethod(fromRect.top, toRect.top, fraction),
		interpolationMethod(fromRect.right, toRect.right, fraction),
		interpolationMethod(fromRect.bottom, toRect.bottom, fraction)
	)
}

fun interpolateSnappingPoints(
	fromSnappingPoints: List<Float>,
	toSnappingPoints: List<Float>,
	fraction: Float,
	interpolationMethod: (start: Float, end: Float, t: Float) -> Float = ::linealInterpolation,
): List<Float> {
	// An empty source snaps straight to the target points.
	if (fromSnappingPoints.isEmpty()) return toSnappingPoints
	// If the target is empty or the sizes differ, the source points are kept at every fraction.
	// For example, [0, 100] against [0, 50, 100] never moves.
	if (toSnappingPoints.isEmpty() || fromSnappingPoints.size != toSnappingPoints.size) return fromSnappingPoints

	return fromSnappingPoints.mapIndexed { index, fromPoint ->
		interpolationMethod(fromPoint, toSnappingPoints[index], fraction)
	}
}
