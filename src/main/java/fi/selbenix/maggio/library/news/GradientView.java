/*
 * A frame view whose background is a single GradientDrawable, which is created once and then
 * reconfigured in place by each setGradient call. setGradient resolves every color variant for the
 * given color mode and sets the colors in list order. For the AXIAL type it then maps the start
 * and end layout points to one of the eight fixed GradientDrawable orientations. Any other
 * gradient type reaches the default branch, which throws.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.n3k.ColorMode;
import fi.selbenix.maggio.library.n3k.DisplayColorVariants;
import fi.selbenix.maggio.library.n3k.DisplayGradientType;
import fi.selbenix.maggio.library.n3k.LayoutPoint;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;

public final class GradientView extends FrameLayout {
    /**
     * Set as the background in the constructor and mutated by setGradient, so the view always
     * shows this one drawable instance.
     */
    private final GradientDrawable gradient = new GradientDrawable();

    public GradientView(Context context) {
        super(context);
        setBackground(gradient);
    }

    public final void setGradient(LayoutPoint start, LayoutPoint end, DisplayGradientType type, List<DisplayColorVariants> colors, List<Double> stops, ColorMode colorMode) {
        GradientDrawable gradientDrawable = gradient;
        // mutate() gives this drawable its own state, so the color and orientation changes below
        // do not reach other drawables that share its constant state.
        gradientDrawable.mutate();
        // One packed color per variant, in the same order as the list; an empty list gives an
        // empty array.
        int[] colorValues = new int[colors.size()];
        int i = 0;
        for (DisplayColorVariants color : colors) {
            // Each variant yields a single int for the requested color mode.
            colorValues[i] = color.color(colorMode);
            i++;
        }
        gradientDrawable.setColors(colorValues);
        switch (type) {
            case AXIAL:
                gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                GradientDrawable.Orientation orientation;
                // The pairs are tested in order and the first match wins. A vertical run that
                // starts at a corner collapses to the straight orientation, so top-left to
                // bottom-left gives TOP_BOTTOM, like top to bottom. Only a
                // corner-to-opposite-corner pair gives a diagonal.
                if (News3000ViewPoolKt.isTop(start) && News3000ViewPoolKt.isBottom(end)) {
                    orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                } else if (News3000ViewPoolKt.isTopLeft(start) && News3000ViewPoolKt.isBottomLeft(end)) {
                    orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                } else if (News3000ViewPoolKt.isTopRight(start) && News3000ViewPoolKt.isBottomRight(end)) {
                    orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                } else if (News3000ViewPoolKt.isTopRight(start) && News3000ViewPoolKt.isBottomLeft(end)) {
                    // Top-right to bottom-left is one of the four diagonal cases.
                    orientation = GradientDrawable.Orientation.TR_BL;
                } else if (News3000ViewPoolKt.isRight(start) && News3000ViewPoolKt.isLeft(end)) {
                    // Horizontal runs from right to left, whether along the edge, the top or the
                    // bottom, all give RIGHT_LEFT.
                    orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                } else if (News3000ViewPoolKt.isTopRight(start) && News3000ViewPoolKt.isTopLeft(end)) {
                    orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                } else if (News3000ViewPoolKt.isBottomRight(start) && News3000ViewPoolKt.isBottomLeft(end)) {
                    orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                } else if (News3000ViewPoolKt.isBottomRight(start) && News3000ViewPoolKt.isTopLeft(end)) {
                    orientation = GradientDrawable.Orientation.BR_TL;
                } else if (News3000ViewPoolKt.isBottom(start) && News3000ViewPoolKt.isTop(end)) {
                    // Upward runs from the bottom edge or a bottom corner all give BOTTOM_TOP.
                    orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                } else if (News3000ViewPoolKt.isBottomLeft(start) && News3000ViewPoolKt.isTopLeft(end)) {
                    orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                } else if (News3000ViewPoolKt.isBottomRight(start) && News3000ViewPoolKt.isTopRight(end)) {
                    orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                } else if (News3000ViewPoolKt.isBottomLeft(start) && News3000ViewPoolKt.isTopRight(end)) {
                    orientation = GradientDrawable.Orientation.BL_TR;
                } else if (News3000ViewPoolKt.isLeft(start) && News3000ViewPoolKt.isRight(end)) {
                    // Left-to-right runs, whether from the edge, the top-left or the bottom-left,
                    // all give LEFT_RIGHT.
                    orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                } else if (News3000ViewPoolKt.isTopLeft(start) && News3000ViewPoolKt.isTopRight(end)) {
                    orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                } else if (News3000ViewPoolKt.isBottomLeft(start) && News3000ViewPoolKt.isBottomRight(end)) {
                    orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                } else if (News3000ViewPoolKt.isTopLeft(start) && News3000ViewPoolKt.isBottomRight(end)) {
                    orientation = GradientDrawable.Orientation.TL_BR;
                } else {
                    // A pair matching none of the checks above is logged and drawn top to bottom
                    // rather than rejected.
                    Log.warn("Unsupported gradient start: " + start + " end: " + end);
                    orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                }
                gradientDrawable.setOrientation(orientation);
                setBackground(gradient);
                return;
            default:
                // Any type other than AXIAL ends here with an exception, after the colors have
                // already been set.
                throw new NoWhenBranchMatchedException();
        }
    }
}
