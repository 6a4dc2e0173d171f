/*
 * CardView that can stroke a border along its rounded outline. The border is drawn only when both
 * a color and a width are set, and it is drawn after the card's own content, so it sits on top. It
 * uses the card's corner radius, so the border follows the corners.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.cardview.widget.CardView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlainCardView extends CardView {
    public static final int $stable = 8;

    @Nullable
    private Integer borderColor;

    @Nullable
    private Float borderWidth;

    /**
     * Flag value 1 is Paint.ANTI_ALIAS_FLAG, which smooths the rounded stroke.
     */
    @NotNull
    private final Paint paint = new Paint(1);

    public PlainCardView(@NotNull Context context) {
        super(context);
    }

    @Nullable
    public final Integer getBorderColor() {
        return this.borderColor;
    }

    @Nullable
    public final Float getBorderWidth() {
        return this.borderWidth;
    }

    @NotNull
    public final Paint getPaint() {
        return this.paint;
    }

    @Override
    public void onDraw(@NotNull Canvas canvas) {
        super.onDraw(canvas);
        Number color = this.borderColor;
        Number size = this.borderWidth;
        if (color != null && size != null) {
            float strokeWidth = ((Number) size).floatValue();
            Paint paint2 = this.paint;
            int colorValue = ((Number) color).intValue();
            paint2.setColor(colorValue);
            this.paint.setStrokeWidth(strokeWidth);
            this.paint.setStyle(Paint.Style.STROKE);
            // A stroke is centered on the path. With width 4, about 2 pixels fall inside the
            // view's bounds and the rest outside.
            canvas.drawRoundRect(0.0f, 0.0f, (float) getWidth(), (float) getHeight(), getRadius(), getRadius(), this.paint);
        }
    }

    /**
     * Neither setter triggers a redraw, so a change shows at the next draw.
     */
    public final void setBorderColor(@Nullable Integer borderColor) {
        this.borderColor = borderColor;
    }

    public final void setBorderWidth(@Nullable Float borderWidth) {
        this.borderWidth = borderWidth;
    }
}
