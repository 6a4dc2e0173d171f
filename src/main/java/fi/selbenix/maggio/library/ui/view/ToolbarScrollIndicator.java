/*
 * Draws a filled bar along a toolbar that marks one of numSteps positions and can slide between
 * them during a scroll. The inflated m_scroll_indicator child is hidden and only supplies the
 * bar's colour and vertical bounds; onDrawForeground paints the bar at xIndicator with
 * indicatorWidth. setNumSteps and setCurrentStep fix the resting position, and onLayout recomputes
 * it once the measured width is known. setScrollIndicatorProgress moves xIndicator between two
 * steps without changing currentStep.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import org.jetbrains.annotations.NotNull;

import fi.selbenix.common.Helpers;
import fi.selbenix.maggio.library.standalone.R;

import java.util.Objects;

@SuppressWarnings("WeakerAccess")
public final class ToolbarScrollIndicator extends RelativeLayout {
    public static final int $stable = 8;
    private final Paint paint = new Paint();
    private final View scrollIndicator;

    private int numSteps;
    private int currentStep;
    /**
     * Left edge and width of the bar in pixels. updateIndicator sets both;
     * setScrollIndicatorProgress also moves the edge.
     */
    private int xIndicator;
    private int indicatorWidth;

    public ToolbarScrollIndicator(@NotNull Context context) {
        super(context);

        View.inflate(getContext(), R.layout.m_scroll_indicator_view, this);
        // Layouts skip their own drawing by default; this lets onDrawForeground run.
        setWillNotDraw(false);

        View scrollIndicator = findViewById(R.id.m_scroll_indicator);
        Objects.requireNonNull(scrollIndicator);

        this.scrollIndicator = scrollIndicator;
        // Alpha 0 hides the child; only its background and bounds are read when drawing.
        this.scrollIndicator.setAlpha(0);
    }

    public ToolbarScrollIndicator(@NotNull Context context, @NotNull AttributeSet attrs) {
        super(context, attrs);

        View.inflate(getContext(), R.layout.m_scroll_indicator_view, this);
        setWillNotDraw(false);

        View scrollIndicator = findViewById(R.id.m_scroll_indicator);
        Objects.requireNonNull(scrollIndicator);

        this.scrollIndicator = scrollIndicator;
        this.scrollIndicator.setAlpha(0);
    }

    public ToolbarScrollIndicator(@NotNull Context context, @NotNull AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        View.inflate(getContext(), R.layout.m_scroll_indicator_view, this);
        setWillNotDraw(false);

        View scrollIndicator = findViewById(R.id.m_scroll_indicator);
        Objects.requireNonNull(scrollIndicator);

        this.scrollIndicator = scrollIndicator;
        this.scrollIndicator.setAlpha(0);
    }

    @Override
    public void onDrawForeground(@NotNull Canvas canvas) {
        super.onDrawForeground(canvas);

        ColorDrawable drawable = this.scrollIndicator.getBackground() instanceof ColorDrawable
                ? (ColorDrawable) this.scrollIndicator.getBackground()
                : null;

        // Falls back to black when the child's background is not a plain colour.
        int indicatorColor = drawable != null ? drawable.getColor() : Color.BLACK;
        this.paint.setColor(indicatorColor);
        this.paint.setStyle(Paint.Style.FILL);
        // The bar spans the child's top to bottom, so its height follows the layout file.
        canvas.drawRect(this.xIndicator, this.scrollIndicator.getTop(), (float) this.xIndicator + (float) this.indicatorWidth, this.scrollIndicator.getBottom(), this.paint);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Position and width depend on the measured width, so they are refreshed on every layout.
        this.updateIndicator();
    }

    private float calculateXPositionForStep(int n) {
        // With no steps, every position is 0.
        if (this.numSteps == 0) {
            return 0.0F;
        } else {
            float stepWidth = (float) this.getMeasuredWidth() / (float) this.numSteps;
            // Each step is width/numSteps wide, but the bar is at least the pixel value
            // Helpers.convertDpToPixels returns for 30, and that extra width is taken back evenly
            // across the steps. Example: width 200, 10 steps, minimum 60 gives step 20 and extra
            // 40, so step 9 starts at 180 − 36 = 144. When the minimum is smaller, step n starts
            // at n × step width.
            float indicatorMinWidth = (float) Math.floor((double) Math.max(stepWidth, Helpers.convertDpToPixels(this.getContext(), 30.0F)));
            float originalWidthSum = stepWidth * (float) n;
            float widthDif = indicatorMinWidth - stepWidth;
            float difSum = widthDif / (float) this.numSteps * (float) n;
            return originalWidthSum - difSum;
        }
    }

    private void updateIndicator() {
        float stepWidth = (float) this.getMeasuredWidth() / (float) this.numSteps;
        this.xIndicator = (int) this.calculateXPositionForStep(this.currentStep);
        // Same width as in calculateXPositionForStep, so the bar matches the step spacing.
        this.indicatorWidth = (int) Math.floor((double) Math.max(stepWidth, Helpers.convertDpToPixels(this.getContext(), 30.0F)));
    }

    public final int getNumSteps() {
        return this.numSteps;
    }

    public final void setCurrentStep(int currentStep) {
        // An unchanged step skips the recompute and redraw.
        if (this.currentStep != currentStep) {
            this.currentStep = currentStep;
            this.updateIndicator();
            this.invalidate();
        }
    }

    public final void setNumSteps(int numSteps) {
        this.numSteps = numSteps;
        this.updateIndicator();
        this.invalidate();
    }

    public final void setScrollIndicatorProgress(float scrollOffset, int currentIndex, int nextIndex) {
        // -1 marks an unknown index; nothing moves when there are no steps or when both indices
        // are unknown.
        if (this.numSteps != 0 && (currentIndex != -1 || nextIndex != -1)) {
            int loIndex = -1;
            // A single missing index becomes the neighbour of the known one.
            if (currentIndex == -1) {
                currentIndex = nextIndex - 1;
            }
            if (nextIndex == -1) {
                nextIndex = currentIndex + 1;
            }
            // Reached when currentIndex was -1 and nextIndex 0: loIndex becomes -1, so the start
            // position lies one step before the first.
            if (currentIndex == -1 || nextIndex == -1) {
                if (currentIndex == -1) {
                    if (nextIndex != -1) {
                        loIndex = nextIndex - 1;
                    } else {
                        nextIndex = -1;
                    }
                } else {
                    nextIndex = currentIndex + 1;
                    loIndex = currentIndex;
                }
            } else {
                loIndex = currentIndex;
            }
            float loStep = calculateXPositionForStep(loIndex);
            float hiStep = calculateXPositionForStep(nextIndex);
            // Linear interpolation between the two step positions: with steps at 200 and 300 and
            // offset 0.5, the left edge goes to 250. currentStep is untouched, so the next layout
            // pass puts the bar back at that step.
            this.xIndicator = (int) ((hiStep - loStep) * scrollOffset + loStep);
            invalidate();
        }
    }
}
