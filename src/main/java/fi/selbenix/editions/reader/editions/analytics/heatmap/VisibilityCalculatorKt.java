/*
 * Computes which part of each page in a spread lies inside a viewport.
 * createVisibilityChange_Wz_N4T4 unpacks the viewport position and size from packed longs into a
 * Rect. It then picks the one or two pages that the spread model shows and passes each page, with
 * its item rect, to calculatePageVisibility. That helper places the page in layout coordinates,
 * intersects it with the viewport and expresses the overlap as fractions of the page size,
 * returning null when nothing overlaps. The results and the viewport size are bundled into a
 * SpreadVisibilityChange.
 */
package fi.selbenix.editions.reader.editions.analytics.heatmap;

import androidx.compose.ui.geometry.Rect;

import kotlin.NoWhenBranchMatchedException;

import fi.selbenix.editions.reader.editions.EditionsSpreadModel;
import fi.selbenix.editions.reader.editions.Page;
import fi.selbenix.editions.reader.editions.compose.ItemLayoutAttributes;
import fi.selbenix.editions.reader.editions.compose.LayoutInfo;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class VisibilityCalculatorKt {
    private static final PageVisibilityInfo calculatePageVisibility(
            ItemLayoutAttributes itemLayoutAttributes,
            Rect itemRect,
            Rect viewBounds,
            Page page
    ) {
        // Item rects are relative to the item's layout rect, so the layout rect's left and top
        // offset them. For example, a layout left of 100 and an item rect spanning 0..200 give a
        // page spanning 100..300.
        float left = itemLayoutAttributes.getRect().getLeft() + itemRect.getLeft();
        float top = itemLayoutAttributes.getRect().getTop() + itemRect.getTop();
        float right = itemLayoutAttributes.getRect().getLeft() + itemRect.getRight();
        float bottom = itemLayoutAttributes.getRect().getTop() + itemRect.getBottom();
        float itemWidth = right - left;
        float itemHeight = bottom - top;
        // A page with zero or negative width or height has no area to measure and yields null,
        // which also keeps the divisions below from dividing by zero.
        if (itemWidth <= 0.0f || itemHeight <= 0.0f) {
            return null;
        }
        // The overlap test uses strict comparisons, so a page whose edge only touches the viewport
        // edge counts as not visible.
        if (!((left < viewBounds.getRight()) & (viewBounds.getLeft() < right) & (top < viewBounds.getBottom()) & (viewBounds.getTop() < bottom))) {
            return null;
        }
        // These are the corners of the intersection. For example, page x 100..300 and viewport x
        // 150..400 give 150..300.
        float max = Math.max(left, viewBounds.getLeft());
        float max2 = Math.max(top, viewBounds.getTop());
        float min = Math.min(right, viewBounds.getRight());
        float min2 = Math.min(bottom, viewBounds.getBottom());
        // Offsets and extents are divided by the page size. Continuing the example, the x offset
        // is (150-100)/200 = 0.25 and the width is (300-150)/200 = 0.75, so a fully visible page
        // gives 0, 0, 1, 1. The item's zoom is carried along unchanged.
        return new PageVisibilityInfo(
                page,
                new NormalizedRect((max - left) / itemWidth, (max2 - top) / itemHeight, (min - max) / itemWidth, (min2 - max2) / itemHeight),
                itemLayoutAttributes.getZoom()
        );
    }

    public static final SpreadVisibilityChange createVisibilityChange_Wz_N4T4(
            LayoutInfo layoutInfo,
            long offset,
            long size,
            int index,
            EditionsSpreadModel editionsSpreadModel
    ) {
        Pair pair;
        boolean isCover = false;
        Intrinsics.checkNotNullParameter(layoutInfo, "layoutInfo");
        Intrinsics.checkNotNullParameter(editionsSpreadModel, "model");

        // An index outside the layout's attribute list, or an ad spread, returns null before any
        // geometry is computed.
        if (0 > index || index >= layoutInfo.getAttributes().size() || (editionsSpreadModel instanceof EditionsSpreadModel.Ad)) {
            return null;
        }

        ItemLayoutAttributes itemLayoutAttributes = (ItemLayoutAttributes) layoutInfo.getAttributes().get(index);
        // offset packs two float bits (x high, y low), size packs two ints (width high, height low)
        int yBits = (int) offset;
        // Width comes from the high 32 bits and height from the low 32 bits, masked as unsigned.
        // For example, a size of 0x0000040000000300 gives 1024 by 768.
        int width = (int) (size >> 32);
        int height = (int) (size & 4294967295L);

        // The viewport rect starts at the unpacked x and y floats and extends by the integer width
        // and height.
        Rect rect = new Rect(
                Float.intBitsToFloat((int) (offset >> 32)),
                Float.intBitsToFloat(yBits),
                Float.intBitsToFloat((int) (offset >> 32)) + width,
                Float.intBitsToFloat(yBits) + height
        );

        // Cover and back spreads carry a single page, so the pair's second slot is null and only
        // one visibility is computed.
        if (editionsSpreadModel instanceof EditionsSpreadModel.Cover) {
            pair = new Pair(((EditionsSpreadModel.Cover) editionsSpreadModel).getPage(), null);
        } else if (editionsSpreadModel instanceof EditionsSpreadModel.Back) {
            pair = new Pair(((EditionsSpreadModel.Back) editionsSpreadModel).getPage(), null);
        } else if (editionsSpreadModel instanceof EditionsSpreadModel.Spread) {
            pair = new Pair(((EditionsSpreadModel.Spread) editionsSpreadModel).getLeft(), ((EditionsSpreadModel.Spread) editionsSpreadModel).getRight());
        } else {
            if (editionsSpreadModel instanceof EditionsSpreadModel.Ad) {
                return null;
            }
            throw new NoWhenBranchMatchedException();
        }

        Page firstPage = (Page) pair.component1();
        Page secondPage = (Page) pair.component2();

        if (editionsSpreadModel instanceof EditionsSpreadModel.Cover) {
            isCover = true;
        }

        // A cover page is measured against the right item rect, while a back page and the left
        // page of a spread use the left item rect.
        PageVisibilityInfo firstVisibility = calculatePageVisibility(
                itemLayoutAttributes,
                isCover ? itemLayoutAttributes.getRightItemRect() : itemLayoutAttributes.getLeftItemRect(),
                rect,
                firstPage
        );

        // The second page exists only for spreads and is always measured against the right item
        // rect.
        PageVisibilityInfo secondVisibility = secondPage != null
                ? calculatePageVisibility(itemLayoutAttributes, itemLayoutAttributes.getRightItemRect(), rect, secondPage)
                : null;

        // Either visibility may be null when its page is off-screen or absent. The viewport width
        // and height are passed through as integers.
        return new SpreadVisibilityChange(editionsSpreadModel, firstVisibility, secondVisibility, width, height);
    }
}
