package fi.selbenix.maggio.library.n3k;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Positions views through the left and top margins of FrameLayout.LayoutParams. Inputs are in dp,
 * converted to pixels and truncated toward zero by the int cast; for example, 10.9 px becomes 10.
 */
public final class LayoutExtensionsKt {
    public static final void setFrame(View view, double d, double d2, double d3, double d4) {
        view.getClass();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Params of any other type are discarded and replaced by fresh 0x0 FrameLayout params, so
        // their other settings are lost.
        FrameLayout.LayoutParams layoutParams2 = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) layoutParams : null;
        if (layoutParams2 == null) {
            layoutParams2 = new FrameLayout.LayoutParams(0, 0);
        }
        FrameLayout.LayoutParams layoutParams3 = layoutParams2;
        layoutParams3.leftMargin = (int) LayoutFloatExtensionsKt.dpToPixels(d);
        layoutParams3.topMargin = (int) LayoutFloatExtensionsKt.dpToPixels(d2);
        layoutParams3.width = (int) LayoutFloatExtensionsKt.dpToPixels(d3);
        layoutParams3.height = (int) LayoutFloatExtensionsKt.dpToPixels(d4);
        // setLayoutParams is needed even when the existing params were changed in place, because
        // it makes the view request a new layout.
        view.setLayoutParams(layoutParams3);
    }

    /**
     * Existing width and height are kept when the params are already FrameLayout params. Otherwise
     * the size becomes 0x0.
     */
    public static final void setOrigin(View view, LayoutPoint layoutPoint) {
        view.getClass();
        layoutPoint.getClass();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        FrameLayout.LayoutParams layoutParams2 = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) layoutParams : null;
        if (layoutParams2 == null) {
            layoutParams2 = new FrameLayout.LayoutParams(0, 0);
        }
        FrameLayout.LayoutParams layoutParams3 = layoutParams2;
        layoutParams3.leftMargin = (int) LayoutFloatExtensionsKt.dpToPixels(layoutPoint.getX());
        layoutParams3.topMargin = (int) LayoutFloatExtensionsKt.dpToPixels(layoutPoint.getY());
        view.setLayoutParams(layoutParams3);
    }

    /**
     * LayoutRect coordinates are widened to double before conversion, and the result is truncated
     * the same way as in the double overload.
     */
    public static final void setFrame(View view, LayoutRect layoutRect) {
        view.getClass();
        layoutRect.getClass();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        FrameLayout.LayoutParams layoutParams2 = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) layoutParams : null;
        if (layoutParams2 == null) {
            layoutParams2 = new FrameLayout.LayoutParams(0, 0);
        }
        FrameLayout.LayoutParams layoutParams3 = layoutParams2;
        layoutParams3.leftMargin = (int) LayoutFloatExtensionsKt.dpToPixels((double) layoutRect.getX());
        layoutParams3.topMargin = (int) LayoutFloatExtensionsKt.dpToPixels((double) layoutRect.getY());
        layoutParams3.width = (int) LayoutFloatExtensionsKt.dpToPixels((double) layoutRect.getWidth());
        layoutParams3.height = (int) LayoutFloatExtensionsKt.dpToPixels((double) layoutRect.getHeight());
        view.setLayoutParams(layoutParams3);
    }
}
