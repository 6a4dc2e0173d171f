/*
 * Draws a row of equally weighted text buttons, one per title, that act as a single-choice toggle
 * with a thin bar under the chosen title. setToggleButtons builds the buttons. A click on one, or
 * setSelected, updates the selected index and notifies the SelectionListener, and onDraw paints
 * the bar beneath the button at that index. The index lives in mSelected and points into mButtons,
 * so the bar is drawn only while that list holds the index.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;

import fi.selbenix.common.Helpers;
import fi.selbenix.maggio.library.standalone.R;

import java.util.ArrayList;
import java.util.List;

public class MultiToggle extends LinearLayout implements View.OnClickListener {

    public interface SelectionListener {
        void onSelectionChanged(int selected);
    }

    private static final float SELECTED_INDICATOR_HEIGHT = 1f;
    private static final int SELECTED_INDICATOR_DEFAULT_COLOR = 0xFF595959;
    private static final float SELECTED_INDICATOR_PADDING = 18f;

    private static final int TITLES_TEXT_COLOR = 0xFF595959;
    private static final float TITLES_TEXT_SIZE = 16;

    private static final float DIVIDER_PADDING = 14f;

    /**
     * Index into mButtons of the selected button; it starts at 0 and is not reset when the buttons
     * are replaced.
     */
    private int mSelected = 0;
    private final List<Button> mButtons = new ArrayList<>();
    private final Paint mSelectedIndicatorPaint = new Paint();

    private MultiToggle.SelectionListener mSelectionListener;

    public MultiToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar starts in the title text colour until setSelectedIndicatorColor changes it.
        mSelectedIndicatorPaint.setColor(TITLES_TEXT_COLOR);

        setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        setDividerDrawable(getContext().getDrawable(R.drawable.m_multi_toggle_separator));
        // Divider padding is given in dp and scaled by screen density, e.g. 14 at density 2 gives
        // 28 px.
        setDividerPadding(Math.round(DIVIDER_PADDING * getResources().getDisplayMetrics().density));
    }

    @Override
    public void onClick(View clickedView) {
        // Only a click on a button other than the selected one changes the index and calls the
        // listener; a repeat click just redraws.
        for (int i = 0; i < mButtons.size(); i++) {
            if (mButtons.get(i) == clickedView && mSelected != i) {
                mSelected = i;
                if (mSelectionListener != null) {
                    mSelectionListener.onSelectionChanged(i);
                }
            }
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // No bar is drawn when there are no buttons yet or when the index points past the current
        // list.
        if (mSelected >= mButtons.size()) {
            return;
        }

        Button selectedButton = mButtons.get(mSelected);
        mSelectedIndicatorPaint.setTextSize(TITLES_TEXT_SIZE);
        // The bar is the title's text width (measured at size 16 and scaled by density) plus 18 dp
        // on each side, centred on the button. Example: 40 px text at density 2 on a 300 px button
        // at left 0 gives width 80 + 72 = 152, spanning 74 to 226, and 2 px tall at the bottom.
        float textWidth = (float) Math.round(mSelectedIndicatorPaint.measureText(selectedButton.getText().toString()) * getResources().getDisplayMetrics().density);
        float lineWidth = textWidth + (SELECTED_INDICATOR_PADDING * getResources().getDisplayMetrics().density * 2f);
        float lineLeft = (selectedButton.getLeft() + (selectedButton.getWidth() - lineWidth) / 2f);
        float lineHeight = SELECTED_INDICATOR_HEIGHT * getResources().getDisplayMetrics().density;
        canvas.drawRect(lineLeft, getHeight() - lineHeight, lineLeft + lineWidth, getHeight(), mSelectedIndicatorPaint);
    }

    /**
     * Goes through onClick, so the listener fires only when the index changes; indices outside the
     * button list are ignored.
     */
    public void setSelected(int toggleButtonIndex) {
        if (toggleButtonIndex >= 0 && toggleButtonIndex < mButtons.size()) {
            Button selectedButton = mButtons.get(toggleButtonIndex);
            onClick(selectedButton);
        }
    }

    public void setSelectedIndicatorColor(@ColorInt final int color) {
        mSelectedIndicatorPaint.setColor(color);
        invalidate();
    }

    public void setSelectionListener(MultiToggle.SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    /**
     * Buttons built here get fixed styling, so setTypeFace must be called after this for it to
     * reach them.
     */
    public void setToggleButtons(final List<String> titles) {
        if (mButtons.size() > 0) {
            // Remove old buttons.
            ViewGroup parent = (ViewGroup) mButtons.get(0).getParent();

            for (Button button : mButtons) {
                parent.removeView(button);
            }

            mButtons.clear();
        }

        // An empty list throws after any old buttons have already been removed.
        if (titles.size() == 0) {
            throw new IllegalStateException("Title list cannot be empty.");
        }

        for (String title : titles) {
            Button button = new Button(getContext());
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setTextColor(TITLES_TEXT_COLOR);
            button.setTextSize(TITLES_TEXT_SIZE);
            // Each button weighs 1/n of the row, e.g. 0.25 each for four titles, so the buttons
            // share it equally.
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f / titles.size());
            layoutParams.gravity = Gravity.CENTER;
            button.setLayoutParams(layoutParams);
            button.setText(title);
            button.setPadding(0, 0, 0, 0);
            // All buttons report to this view's onClick, which finds the clicked index by
            // identity.
            button.setOnClickListener(MultiToggle.this);
            button.setMinimumWidth((int) Helpers.convertDpToPixels(getContext(), 150));
            addView(button);
            mButtons.add(button);
        }

        // Re-validate layout in order to keep selected indicator in sync with possible new layout parameters.
        invalidate();
    }

    public void setTypeFace(final Typeface typeFace, final float sizeSp) {
        for (Button button : mButtons) {
            button.setTypeface(typeFace);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        }
    }
}
