/*
 * Rounded-rectangle background with a fill colour and a solid border, all set once at
 * construction.
 */
package fi.selbenix.maggio.library.ui;

import android.graphics.drawable.GradientDrawable;

public final class RoundBorderBackgroundDrawable extends GradientDrawable {
    public static final int $stable = 8;

    public RoundBorderBackgroundDrawable(int backgroundColor, int borderColor, float borderWidth, float cornerRadius) {
        setColor(backgroundColor);
        setCornerRadius(cornerRadius);
        // The width is truncated to whole pixels; 2.7 becomes 2.
        setStroke((int) borderWidth, borderColor);
    }
}
