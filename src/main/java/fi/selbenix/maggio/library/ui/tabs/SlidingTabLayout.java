/*
 * Builds a tab bar for a ViewPager with three horizontal groups of tab views: left, a scrollable
 * center, and right. A TabTitleProvider decides each page's group and supplies its view. All three
 * groups are numbered as one sequence (left children first, then center, then right), and every
 * index helper depends on that order. InternalViewPagerListener records the page and scroll offset
 * and invalidates, and onDraw then moves a bottom indicator view under the selected tab, blending
 * colour and position between neighbours. When a click jumps between groups, a ValueAnimator
 * places the indicator and onDraw stays out until the pager is idle again. Before setViewPager,
 * call setTabTitleProvider and setTheme, because building the tabs reads the provider, the title
 * styles and the paddings.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Diagnostics;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Mutable;
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle;

public class SlidingTabLayout extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener, TabNavigator {
    /**
     * Callback used by runOnAllTabItemViews; index is the tab's position across all three groups,
     * not within its own group.
     */
    public interface ViewIndexRunnable {
        void run(View view, int index);
    }

    /**
     * Callback used by runOnAllTabGroups, called once per group in left, center, right order.
     */
    public interface ViewGroupRunnable {
        void run(ViewGroup viewGroup);
    }

    /**
     * Width in dp of each fade view at the edges of the center container; converted to pixels in
     * the constructor.
     */
    private static final int TAB_VIEW_GRADIENT_WIDTH_DIPS = 8;

    /**
     * Outer padding in dp on the far side of the first and last tab; each inner side gets half of
     * the spacing below.
     */
    private static final int TAB_VIEW_HORIZONTAL_PADDING_DIPS = 16;
    private static final int TAB_VIEW_HORIZONTAL_SPACING_DIPS = 20;

    /**
     * Duration in milliseconds shared by the center scroll animation and the indicator animation.
     */
    private static final int ANIMATION_DURATION = 250;

    @Nullable private TabTitleProvider mTabTitleProvider;
    // Left segmented TabBar group
    private final LinearLayout mTabGroupLeft;

    // Center segmented TabBar group. It's a ScrollView inside the FrameLayout
    private final FrameLayout mTabGroupCenterContainer;
    /**
     * Holds the center tabs and is the only child of mTabGroupCenterScrollView, so its children's
     * getLeft values are in the scroll view's content coordinates.
     */
    private final LinearLayout mTabGroupCenter;
    private final HorizontalScrollView mTabGroupCenterScrollView;

    // Right segmented TabBar group
    private final LinearLayout mTabGroupRight;

    // Center segmented tab view gradients
    private final View mGradientLeft;
    private final View mGradientRight;

    /**
     * Scratch buffer that every onDraw call reuses; getTitlePositionInWindow and the clamp call
     * overwrite it, so its values are copied into locals straight after each call.
     */
    private final int[] mOnDrawTempCoordinates = new int[2];

    /**
     * Colour of the full-width strip drawn behind the indicator; set from the theme.
     */
    private int mIndicatorBackgroundColor = Color.TRANSPARENT;

    /**
     * Both views are children of this layout and are placed by hand with layout() in onDraw and
     * animateIndicator, not by the layout pass; their layout params are 0 by 0.
     */
    private final View mIndicatorBackgroundView;
    private final View mIndicatorView;

    /**
     * Gives the indicator colour per tab index; its colours come from setTheme.
     */
    @NonNull
    private final SimpleTabColorizer mTabColorizer;

    /**
     * Page most recently reported by onPageSelected; it decides which title gets the selected
     * style and which group counts as current in onDraw.
     */
    private int mSelectedIndex;
    /**
     * Fraction from 0 to 1 of the way from mSelectedScrollIndex to the next page, as reported by
     * onPageScrolled.
     */
    private float mSelectionOffset;
    /**
     * Left page of the pair the pager is currently showing; while the user drags it can differ
     * from mSelectedIndex.
     */
    private int mSelectedScrollIndex;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private InternalViewPagerListener mInternalViewPagerListener;

    /**
     * True while the scroll listener is removed from the window observer after a detach.
     */
    private boolean mScrollListenerRemoved;

    /**
     * Used as a height in pixels as it stands, with no density scaling.
     */
    private float mSelectedIndicatorThickness;

    /**
     * True from a click on a tab in a different group than the selected one until the pager is
     * idle again; while set, onDraw leaves the indicator to animateIndicator.
     */
    private boolean mInterGroupTabClick;

    /**
     * Both styles come from setTheme and must be set before tabs are built or restyled, since
     * adjustTitleView and updateTitlesStyle read them directly.
     */
    private TextViewStyle mSelectedItemTitleStyle;
    private TextViewStyle mUnselectedItemTitleStyle;

    /**
     * Stored in dp and scaled by display density in populateTabStrip.
     */
    private float mTopVerticalTabPadding;
    private float mBottomVerticalTabPadding;

    /* package */ @Nullable TapToScrollToTopListener mTapToScrollToTopListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // Region of internal methods

    private void scrollToTab(int tabIndex) {
        // Scrolls the center group so that a center tab outside the visible window is centred;
        // tabs already fully visible and tabs in the side groups leave the scroll position
        // unchanged.
        if (mTabTitleProvider == null) {
            Diagnostics.report("Tab title provider not set");
            return;
        }

        int centerOnlyChildCount = mTabGroupCenter.getChildCount();
        TabGroup tabGroup = mTabTitleProvider.getTabGroup(tabIndex);

        // The center-group check matters because getLeft of a left or right tab is relative to its
        // own group, not to the scroll view's content.
        if (centerOnlyChildCount != 0 && tabIndex >= 0 && tabIndex < getTabGroupChildCount() && tabGroup == TabGroup.TAB_GROUP_CENTER) {
            View selectedTitle = getTabBarChildAt(tabIndex);

            if (selectedTitle == null) {
                return;
            }

            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int width = mTabGroupCenterScrollView.getWidth();
            int origin = mTabGroupCenterScrollView.getScrollX();

            // The tab counts as out of view if any part of it is past either edge of the window
            // [scrollX, scrollX + width].
            boolean isRightOutOfBounds = right > width + origin;
            boolean isLeftOutOfBounds = left < mTabGroupCenterScrollView.getScrollX();

            if (isRightOutOfBounds || isLeftOutOfBounds) {
                // Example: tab left 500 and width 100 in a 300-wide scroll view gives x = 500 -
                // 150 + 50 = 400, which puts the tab's middle at 150, the middle of the view.
                int titleOffset = selectedTitle.getWidth() / 2;
                int screenOffset = mTabGroupCenterScrollView.getWidth() / 2;
                int x = left - screenOffset + titleOffset;

                ObjectAnimator scrollAnimator = ObjectAnimator.ofInt(mTabGroupCenterScrollView, "scrollX", x);

                scrollAnimator.setDuration(ANIMATION_DURATION);
                scrollAnimator.setInterpolator(new DecelerateInterpolator());
                scrollAnimator.start();
            }
        }
    }

    /**
     * Writes the horizontal edges of a tab's content area, inside its padding, into coordinates[0]
     * and [1], in the tab row's coordinates. For example, container left 120, scrollX 40, view
     * left 200, width 100, and padding 16 and 10 give 296 and 370. If the view is in no group, the
     * array is left unchanged.
     */
    private void getTitlePositionInWindow(View view, int[] coordinates) {
        View container = getContainerForTitleView(view);

        if (container == null) {
            Log.warn("No container found for view: " + view);
            return;
        }

        // Subtracting the scroll offset only for the center container makes a center tab scrolled
        // partly out of view report edges outside the container; onDraw and onPageSelected clamp
        // these later.
        int scrollPosition = container.getLeft();

        if (container == mTabGroupCenterContainer) {
            scrollPosition -= mTabGroupCenterScrollView.getScrollX();
        }

        int left = view.getLeft() + scrollPosition;
        left += view.getPaddingLeft();

        int right = view.getLeft() + scrollPosition;
        right += view.getWidth();
        right -= view.getPaddingRight();

        coordinates[0] = left;
        coordinates[1] = right;
    }

    /**
     * Returns the group that directly holds the view, or the center FrameLayout for center tabs,
     * or null if the view is a child of none of the three groups. The first match wins, and later
     * groups are skipped.
     */
    @Nullable
    private View getContainerForTitleView(View view) {
        // While this looks complicated, it's just 3 objects and the runOnAllTabGroups() call
        // should be fast. This is a safe solution to find the container. If problems arise in
        // the future, we could consider storing the container view in the view pager. This way we
        // won't need to find the container.
        Mutable<View> container = new Mutable<>();

        runOnAllTabGroups(grp -> {
            if (container.getValue() != null) {
                return;
            }

            for (int i = 0; i < grp.getChildCount(); i++) {
                View candidateView = grp.getChildAt(i);

                if (view == candidateView) {
                    // If the title is in the center group, we need to return the
                    // FrameLayout parent instead of the ScrollView, since the scroll is
                    // performed after the parent view.
                    if (grp == mTabGroupCenter) {
                        container.setValue(mTabGroupCenterContainer);
                    } else {
                        container.setValue(grp);
                    }

                    return;
                }
            }
        });

        return container.getValue();
    }

    /**
     * Passes each tab view with a running index that continues across groups; with 2 left tabs,
     * the first center tab gets index 2. This matches the numbering of getTabBarChildAt.
     */
    private void runOnAllTabItemViews(ViewIndexRunnable func) {
        Mutable<Integer> index = new Mutable<>(0);

        runOnAllTabGroups(grp -> {
            for (int i = 0; i < grp.getChildCount(); i++) {
                func.run(grp.getChildAt(i), index.getValue());
                index.setValue(index.getValue() + 1);
            }
        });
    }

    /**
     * Every traversal in this class goes through this fixed left, center, right order, so global
     * tab indices depend on it.
     */
    private void runOnAllTabGroups(ViewGroupRunnable func) {
        LinearLayout tabGroupLeft = mTabGroupLeft;
        LinearLayout tabGroupCenter = mTabGroupCenter;
        LinearLayout tabGroupRight = mTabGroupRight;

        // Operation order is defined by the array's initialization list
        ViewGroup[] allGroups = {tabGroupLeft, tabGroupCenter, tabGroupRight};

        for (ViewGroup grp : allGroups) {
            func.run(grp);
        }
    }

    /**
     * Total number of tab views across all three groups.
     */
    private int getTabGroupChildCount() {
        var value = new Mutable<>(0);

        runOnAllTabGroups((view) -> value.setValue(value.getValue() + view.getChildCount()));

        return value.getValue();
    }

    /**
     * Maps a global index to a child by subtracting the sizes of earlier groups. With 2 left and 3
     * center tabs, index 4 gives center child 2 and index 6 gives right child 1. Out-of-range
     * indices reach ViewGroup.getChildAt, which returns null.
     */
    private View getTabBarChildAt(int index) {
        int tabGroupLeftChildCount = mTabGroupLeft.getChildCount();
        int tabGroupCenterOnlyChildCount = mTabGroupCenter.getChildCount();

        if (index < tabGroupLeftChildCount) {
            return mTabGroupLeft.getChildAt(index);
        } else if (index >= tabGroupLeftChildCount && index < tabGroupCenterOnlyChildCount + tabGroupLeftChildCount) {
            return mTabGroupCenter.getChildAt(index - tabGroupLeftChildCount);
        } else {
            return mTabGroupRight.getChildAt(index - tabGroupLeftChildCount - tabGroupCenterOnlyChildCount);
        }
    }

    /**
     * Limits the indicator to the gap between the left group's right edge and the right group's
     * left edge, so it does not run under the side groups when a center tab is scrolled partly
     * away.
     */
    private void clampCoordinatesInsideCenterView(int[] coordinates, int left, int right) {
        coordinates[0] = Math.max(left, mTabGroupLeft.getRight());
        coordinates[1] = Math.min(right, mTabGroupRight.getLeft());
    }

    /**
     * Animates the indicator from its current left and right edges to the given ones over
     * ANIMATION_DURATION. Each frame calls layout() directly, at a height taken once when the
     * animation starts.
     */
    private void animateIndicator(int left, int right) {
        int btnViewHeight = this.getHeight();

        final var animator = new ValueAnimator();

        var leftHolder = PropertyValuesHolder.ofInt("left", mIndicatorView.getLeft(), left);
        var rightHolder = PropertyValuesHolder.ofInt("right", mIndicatorView.getRight(), right);

        animator.setValues(leftHolder, rightHolder);

        animator.addUpdateListener(updatedAnimator -> {
            int leftCoordinate = (int) updatedAnimator.getAnimatedValue("left");
            int rightCoordinate = (int) updatedAnimator.getAnimatedValue("right");

            // Keeps the indicator as a strip of mSelectedIndicatorThickness along the bottom edge,
            // the same placement onDraw uses.
            mIndicatorView.layout(leftCoordinate, (int) (btnViewHeight - mSelectedIndicatorThickness), rightCoordinate, btnViewHeight);
        });

        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Picks an indicator colour by cycling through the set colours by index; setTheme supplies
     * one. At least one colour must be set before getIndicatorColor runs, or the modulo and array
     * access fail.
     */
    public static class SimpleTabColorizer {
        private int[] mIndicatorColors;

        public final int getIndicatorColor(int position) {
            return mIndicatorColors[position % mIndicatorColors.length];
        }

        public void setIndicatorColors(int... colors) {
            mIndicatorColors = colors;
        }
    }

    /**
     * Forwards each pager callback to mViewPagerPageChangeListener after updating the tab state,
     * so the external listener sees the tab bar already updated.
     */
    public class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state from onPageScrollStateChanged; starts at 0, which is
         * ViewPager.SCROLL_STATE_IDLE.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions outside the current tab count are ignored, for example callbacks that
            // arrive before populateTabStrip has added the views.
            int tabCount = getTabGroupChildCount();
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                return;
            }

            // onDraw reads these two fields to place the indicator between page position and
            // position + 1.
            mSelectedScrollIndex = position;
            mSelectionOffset = positionOffset;

            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                // If we're currently not scrolling, we will update the title's color. If we don't
                // do this, the color will only be updated once it has been fully selected when we
                // call refreshTitleColors(). This means the colors will not be updated directly
                // when we initialize the page view, and the color update will only happen once
                // scrolling is complete.
                refreshTitleColors();
            }

            // Redraws so that onDraw moves the indicator to match the new offset.
            invalidate();

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        /**
         * Places the indicator for the new page, then records it as selected and restyles the
         * titles.
         */
        @Override
        public void onPageSelected(int position) {
            // After a click that crosses groups, onDraw is paused, so the indicator is animated
            // directly to the new tab. Otherwise the center group is scrolled if needed and onDraw
            // follows the drag.
            if (mInterGroupTabClick) {
                var tab = getTabBarChildAt(position);

                if (tab == null) {
                    Diagnostics.report("selected view is null");
                    return;
                }

                Assertions.assertTrue(mTabTitleProvider != null);

                TabGroup newTabGroup = mTabTitleProvider.getTabGroup(position);

                int[] coords = new int[2];
                getTitlePositionInWindow(tab, coords);

                // Only center targets are clamped, since their scroll-adjusted edges can lie under
                // the side groups.
                if (newTabGroup == TabGroup.TAB_GROUP_CENTER) {
                    clampCoordinatesInsideCenterView(coords, coords[0], coords[1]);
                }

                animateIndicator(coords[0], coords[1]);
            } else {
                scrollToTab(position);
            }

            // Must be set before refreshTitleColors, which styles the title at mSelectedIndex.
            mSelectedIndex = position;

            refreshTitleColors();

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        /**
         * Leaving this state handling out would keep onDraw paused after a cross-group click and
         * leave a new center tab scrolled out of view.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            // Going idle ends the cross-group animation phase, hands the indicator back to onDraw,
            // and scrolls the now-selected center tab into view.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                mInterGroupTabClick = false;

                scrollToTab(mSelectedIndex);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }

        }
    }

    /**
     * Shared by every tab view; it finds the clicked tab's global index by identity, then either
     * changes page or, when the tab is already current, fires tap-to-scroll-to-top.
     */
    public class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Assertions.assertTrue(mTabTitleProvider != null);

            // Requires setViewPager to have run, since mViewPager is used without a null check.
            runOnAllTabItemViews((view, index) -> {
                if (v == view) {
                    TabGroup tabGroup = mTabTitleProvider.getTabGroup(mSelectedIndex);
                    TabGroup newTabGroup = mTabTitleProvider.getTabGroup(index);

                    // Compares the group of the currently selected page with the group of the
                    // clicked tab; onPageSelected reads this flag when setCurrentItem fires it.
                    mInterGroupTabClick = tabGroup != newTabGroup;

                    // Changing the page stops here, so tapping a tab that is not current never
                    // triggers scroll-to-top.
                    if (mViewPager.getCurrentItem() != index) {
                        mViewPager.setCurrentItem(index);
                        return;
                    }

                    // Reached only when the tapped tab is already the pager's current page.
                    if (mTapToScrollToTopListener != null) {
                        mTapToScrollToTopListener.onTapToScrollToTop();
                    }
                }
            });
        }
    }

    /**
     * Builds the view tree. This layout holds a horizontal row [left group | center container with
     * weight 1 | right group], followed by the indicator background and indicator views, which are
     * added last so they draw over the row. The center container holds the scroll view and then
     * the two fade views, which overlay its edges.
     */
    @SuppressLint("RtlHardcoded")
    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The weight of 1 on the center container makes it take the width left over after the two
        // wrap-content side groups.
        LinearLayout tabGroups = new LinearLayout(context);
        tabGroups.setOrientation(LinearLayout.HORIZONTAL);

        addView(tabGroups, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Left segmented bar
        mTabGroupLeft = new LinearLayout(context);
        mTabGroupLeft.setOrientation(LinearLayout.HORIZONTAL);
        mTabGroupLeft.setGravity(Gravity.CENTER_VERTICAL);
        tabGroups.addView(mTabGroupLeft, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        // Center segmented bar, contained in a container
        mTabGroupCenterContainer = new FrameLayout(context);
        mTabGroupCenterContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

        tabGroups.addView(mTabGroupCenterContainer);

        // Right segmented bar
        mTabGroupRight = new LinearLayout(context);
        mTabGroupRight.setOrientation(LinearLayout.HORIZONTAL);
        mTabGroupRight.setGravity(Gravity.CENTER_VERTICAL);
        tabGroups.addView(mTabGroupRight, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        // The center segmented layout is contained inside the container. This is needed to create
        // the gradient effect.
        mTabGroupCenter = new LinearLayout(context);
        mTabGroupCenter.setGravity(Gravity.CENTER_VERTICAL);

        mTabGroupCenterScrollView = new HorizontalScrollView(context);
        // Any scroll of the center group triggers onScrollChanged, which redraws so the indicator
        // follows the scrolled tabs.
        mTabGroupCenterScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        mTabGroupCenterScrollView.setHorizontalScrollBarEnabled(false);
        mTabGroupCenterScrollView.addView(mTabGroupCenter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        FrameLayout.LayoutParams centerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        centerLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        // The fade views start with height 0; onLayout stretches them to the container's height.
        mTabGroupCenterContainer.addView(mTabGroupCenterScrollView);
        mTabGroupCenterScrollView.setLayoutParams(centerLayoutParams);

        // Create the view gradients, left and right to the center tab group.
        int weight = (int) Helpers.convertDpToPixels(context, TAB_VIEW_GRADIENT_WIDTH_DIPS);

        mGradientLeft = new View(context);

        FrameLayout.LayoutParams gradientLeftParams = new FrameLayout.LayoutParams(weight, 0);
        gradientLeftParams.gravity = Gravity.LEFT;

        mGradientLeft.setLayoutParams(gradientLeftParams);
        mTabGroupCenterContainer.addView(mGradientLeft);

        mGradientRight = new View(context);

        FrameLayout.LayoutParams gradientRightParams = new FrameLayout.LayoutParams(weight, 0);
        gradientRightParams.gravity = Gravity.RIGHT;

        mGradientRight.setLayoutParams(gradientRightParams);
        mTabGroupCenterContainer.addView(mGradientRight);

        // Added after the tab row so that the strip and indicator are drawn above the tabs.
        mIndicatorBackgroundView = new View(context);
        mIndicatorBackgroundView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        addView(mIndicatorBackgroundView);

        mIndicatorView = new View(context);
        mIndicatorView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        addView(mIndicatorView);

        mTabColorizer = new SimpleTabColorizer();
    }

    /**
     * Sets horizontal padding and, for TextViews, the unselected text style and a selectable-item
     * background. isFirst and isLast refer to adapter positions across all groups, not to a
     * position within the tab's own group.
     */
    private void adjustTitleView(View tabTitleView, boolean isFirst, boolean isLast) {
        float leftRightPadding = TAB_VIEW_HORIZONTAL_PADDING_DIPS * getResources().getDisplayMetrics().density;
        float tabSpacing = TAB_VIEW_HORIZONTAL_SPACING_DIPS * getResources().getDisplayMetrics().density;

        int leftPadding;
        int rightPadding;

        if (tabTitleView instanceof TextView) {
            var textView = (TextView)tabTitleView;

            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mUnselectedItemTitleStyle.getTextSizeSP());
            textView.setTypeface(mUnselectedItemTitleStyle.getTypeface());

            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setBackgroundResource(outValue.resourceId);

            textView.setTextColor(mUnselectedItemTitleStyle.getColor().colorForCurrentTheme(tabTitleView.getContext()));

            // Example at density 2: outer padding is 32 px and each inner side is 20 px, so
            // adjacent tabs are 40 px (20 dp) apart.
            leftPadding = isFirst ? (int) leftRightPadding : (int) (tabSpacing / 2);
            rightPadding = isLast ? (int) leftRightPadding : (int) (tabSpacing / 2);
        } else if (tabTitleView instanceof ImageView) {
            leftPadding = isFirst ? (int) leftRightPadding : (int) (tabSpacing / 2);
            rightPadding = isLast ? (int) leftRightPadding : (int) (tabSpacing / 2);
        } else {
            // Any view other than a TextView or an ImageView gets no styling or padding here, but
            // populateTabStrip still adds it to a group.
            Diagnostics.report("Unsupported view: " + tabTitleView.getClass());
            return;
        }

        tabTitleView.setPadding(leftPadding, 0, rightPadding, 0);
    }

    /**
     * Creates one title view per adapter page, styles it, and adds it to the group the provider
     * names for that page, then resizes the center container and applies the selected style. Tab
     * index i equals the pager position only if the provider puts positions into groups in left,
     * center, right order.
     */
    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        SlidingTabLayout.TabClickListener tabClickListener = new TabClickListener();

        if (mTabTitleProvider == null) {
            Diagnostics.report("TabTitleProvider has not been set");
            return;
        }

        if (adapter == null) {
            Diagnostics.report("View pages must be properly initialized");
            return;
        }

        int tabCount = adapter.getCount();

        boolean hasTabView = false;

        // Vertical padding is set after adjustTitleView, keeping the horizontal padding it chose.
        int topPadding = (int) (mTopVerticalTabPadding * getResources().getDisplayMetrics().density);
        int bottomPadding = (int) (mBottomVerticalTabPadding * getResources().getDisplayMetrics().density);

        for (int i = 0; i < tabCount; i++) {
            var tabTitleView = mTabTitleProvider.getTitleView(i);

            adjustTitleView(tabTitleView, i == 0, i == tabCount - 1);

            if (tabTitleView instanceof TextView) {
                ((TextView) tabTitleView).setText(adapter.getPageTitle(i));
            }

            tabTitleView.setOnClickListener(tabClickListener);
            tabTitleView.setPadding(tabTitleView.getPaddingLeft(), topPadding, tabTitleView.getPaddingRight(), bottomPadding);

            TabGroup tabGroup = mTabTitleProvider.getTabGroup(i);

            // A page whose group has no matching case is styled but not added to any group.
            switch (tabGroup) {
                case TAB_GROUP_LEFT:
                    mTabGroupLeft.addView(tabTitleView);
                    hasTabView = true;
                    break;
                case TAB_GROUP_CENTER:
                    mTabGroupCenter.addView(tabTitleView);
                    break;
                case TAB_GROUP_RIGHT:
                    mTabGroupRight.addView(tabTitleView);
                    hasTabView = true;
                    break;
            }
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTabGroupCenterContainer.getLayoutParams();

        // The center container fills the row's height when a side group has tabs, and otherwise
        // wraps its own content.
        if (hasTabView) {
            layoutParams.height = LayoutParams.MATCH_PARENT;
        } else {
            layoutParams.height = LayoutParams.WRAP_CONTENT;
        }

        mTabGroupCenterContainer.setLayoutParams(layoutParams);

        refreshTitleColors();
    }

    /**
     * Mixes the RGB channels linearly, with ratio as color1's share; the result is always opaque.
     * Example: red channels 255 and 55 with ratio 0.25 give 255*0.25 + 55*0.75 = 105. onDraw
     * passes the next tab's colour first, so offset 0 keeps the current colour.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;

        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);

        return Color.rgb((int) r, (int) g, (int) b);
    }

    private void updateGradients(int color) {
        // Clearing only the alpha byte keeps the hue, so each fade goes from the background colour
        // to a see-through copy of it; 0xFF336699 becomes 0x00336699.
        int transparent = 0xffffff & color;

        // The left fade is solid at the outer edge and clear toward the center, and the right fade
        // is the reverse, so tabs fade out at both edges of the scrolling area.
        int[] gradientColorsLeft = {color, transparent};
        GradientDrawable gradientLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColorsLeft);

        mGradientLeft.setBackground(gradientLeft);

        int[] gradientColorsRight = {transparent, color};
        GradientDrawable gradientRight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColorsRight);

        mGradientRight.setBackground(gradientRight);
    }

    // Region of public methods

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The listener is re-added only after a detach removed it; the constructor registration
        // covers the first attach.
        if (mScrollListenerRemoved) {
            getViewTreeObserver().addOnScrollChangedListener(this);
            mScrollListenerRemoved = false;
        }

        // On reattach, the center group is scrolled so the pager's current tab is visible again.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The flag tells onAttachedToWindow to register the listener again.
        getViewTreeObserver().removeOnScrollChangedListener(this);
        mScrollListenerRemoved = true;

        super.onDetachedFromWindow();
    }

    @Override
    public void onScrollChanged() {
        // Redraws so that onDraw moves the indicator by the center scroll view's new offset.
        invalidate();
    }

    /**
     * Applies selected and unselected styles according to mSelectedIndex and redraws the
     * indicator.
     */
    public void refreshTitleColors() {
        updateTitlesStyle(mSelectedIndex);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Guard against wrong page view initialization
        if (mTabTitleProvider == null || mInterGroupTabClick) {
            return;
        }

        // Places the indicator under tab mSelectedScrollIndex and, during a drag, interpolates
        // toward the next tab. The indicator is moved with layout() rather than painted on the
        // canvas.
        final int height = getHeight();
        int tabCount = getTabGroupChildCount();

        // mSelectedScrollIndex can refer to a tab that no longer exists after the tabs are rebuilt
        // with fewer pages.
        if (tabCount == 0 || mSelectedScrollIndex >= tabCount) {
            return;
        }

        View selectedTitle = getTabBarChildAt(mSelectedScrollIndex);

        if (selectedTitle == null) {
            Diagnostics.report("title is null");
            return;
        }

        // Starts from the colour and edges of the left page of the visible pair; they change only
        // when the pager is partway to the next page.
        int color = mTabColorizer.getIndicatorColor(mSelectedScrollIndex);

        getTitlePositionInWindow(selectedTitle, mOnDrawTempCoordinates);

        int left = mOnDrawTempCoordinates[0];
        int right = mOnDrawTempCoordinates[1];

        int nextIndicatorColor;
        int nextIndex = -1;
        int nextTitleLeft = -1;
        int nextTitleRight = -1;
        // Group of the settled page, which decides the clamping below.
        TabGroup newTabGroup = mTabTitleProvider.getTabGroup(mSelectedIndex);

        // A non-zero offset means the pager shows part of page mSelectedScrollIndex + 1; on the
        // last tab there is no next tab to move toward.
        if (mSelectionOffset > 0 && mSelectedScrollIndex < (tabCount - 1)) {
            nextIndex = mSelectedScrollIndex + 1;
            nextIndicatorColor = mTabColorizer.getIndicatorColor(nextIndex);

            // Blending is skipped when both tabs share a colour, as they do with the single colour
            // setTheme supplies.
            if (color != nextIndicatorColor) {
                color = blendColors(nextIndicatorColor, color, mSelectionOffset);
            }

            var nextTitle = getTabBarChildAt(nextIndex);

            if (nextTitle == null) {
                Diagnostics.report("next title is null");
                return;
            }

            getTitlePositionInWindow(nextTitle, mOnDrawTempCoordinates);

            nextTitleLeft = mOnDrawTempCoordinates[0];
            nextTitleRight = mOnDrawTempCoordinates[1];

            // Picks the tab the drag is heading to: the next tab when moving right from the
            // selection, or the scroll index when moving left past it.
            int newScrollIndex = mSelectedScrollIndex >= mSelectedIndex ? nextIndex : mSelectedScrollIndex;
            TabGroup nextTabGroup = mTabTitleProvider.getTabGroup(newScrollIndex);

            // Crossing between left and center raises the target edges to at least the left
            // group's right edge, so the indicator never ends inside the left group when the
            // center tab is scrolled away. Crossing between center and right instead caps the
            // current edges at the right group's left edge.
            if (newTabGroup == TabGroup.TAB_GROUP_LEFT && nextTabGroup == TabGroup.TAB_GROUP_CENTER) {
                // Use the right coordinate of the left tab group
                nextTitleLeft = Math.max(nextTitleLeft, mTabGroupLeft.getRight());
                nextTitleRight = Math.max(nextTitleRight, mTabGroupLeft.getRight());
            }
            else if (newTabGroup == TabGroup.TAB_GROUP_CENTER && nextTabGroup == TabGroup.TAB_GROUP_LEFT) {
                // Use the right coordinate of the left tab group
                nextTitleLeft = Math.max(nextTitleLeft, mTabGroupLeft.getRight());
                nextTitleRight = Math.max(nextTitleRight, mTabGroupLeft.getRight());
            }
            else if (newTabGroup == TabGroup.TAB_GROUP_RIGHT && nextTabGroup == TabGroup.TAB_GROUP_CENTER
                || newTabGroup == TabGroup.TAB_GROUP_CENTER && nextTabGroup == TabGroup.TAB_GROUP_RIGHT) {
                // Use the left coordinate of the right tab group
                left = Math.min(left, mTabGroupRight.getLeft());
                right = Math.min(right, mTabGroupRight.getLeft());
            }

            // Linear interpolation by the page offset. Example: edges 100..200, next 220..300,
            // offset 0.25 give left 100*0.75 + 220*0.25 = 130 and right 200*0.75 + 300*0.25 = 225.
            left = (int) (left * (1f - mSelectionOffset) + nextTitleLeft * mSelectionOffset);
            right = (int) (right * (1f - mSelectionOffset) + nextTitleRight * mSelectionOffset);

        }

        // The same choice of the tab the drag is heading to, where no next tab means the scroll
        // index itself.
        int currentIndex = nextIndex == -1 || mSelectedScrollIndex < mSelectedIndex ? mSelectedScrollIndex : nextIndex;
        TabGroup currentTabGroup = mTabTitleProvider.getTabGroup(currentIndex);

        // Clamping happens only when both the settled tab and the target are center tabs;
        // cross-group moves were adjusted above.
        if (newTabGroup == TabGroup.TAB_GROUP_CENTER && currentTabGroup == TabGroup.TAB_GROUP_CENTER) {
            clampCoordinatesInsideCenterView(mOnDrawTempCoordinates, left, right);

            left = mOnDrawTempCoordinates[0];
            right = mOnDrawTempCoordinates[1];
        }

        // The background strip covers the full width at the same height as the indicator, which is
        // laid out after it at the bottom edge.
        mIndicatorBackgroundView.layout(0, (int) (height - mSelectedIndicatorThickness), getWidth(), getHeight());
        mIndicatorBackgroundView.setBackgroundColor(mIndicatorBackgroundColor);

        mIndicatorView.layout(left, (int) (height - mSelectedIndicatorThickness), right, height);
        mIndicatorView.setBackgroundColor(color);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Stretch the gradients to the height of the center container
        int containerHeight = mTabGroupCenterContainer.getHeight();

        // The fade views were created with height 0; on each layout change they are given the
        // center container's current height, both in their params and by an immediate layout(),
        // since this pass has already measured them.
        if (changed) {
            mGradientLeft.getLayoutParams().height = containerHeight;
            mGradientLeft.layout(mGradientLeft.getLeft(), mGradientLeft.getTop(), mGradientLeft.getRight(), mGradientLeft.getTop() + containerHeight);

            mGradientRight.getLayoutParams().height = containerHeight;
            mGradientRight.layout(mGradientRight.getLeft(), mGradientRight.getTop(), mGradientRight.getRight(), mGradientRight.getTop() + containerHeight);
        }
    }

    /**
     * Restyles every tab by global index: the tab at selectedIndex gets the selected style and
     * every other tab the unselected one. TextViews get colour, typeface and size; ImageViews get
     * a tint; other views are not touched.
     */
    private void updateTitlesStyle(int selectedIndex) {
        runOnAllTabItemViews((view, index) -> {
            boolean selected = index == selectedIndex;
            int titleColor = (selected ? mSelectedItemTitleStyle : mUnselectedItemTitleStyle).getColor().colorForCurrentTheme(view.getContext());

            if (view instanceof TextView) {
                Typeface typeface = (selected ? mSelectedItemTitleStyle : mUnselectedItemTitleStyle).getTypeface();
                float textSize = (selected ? mSelectedItemTitleStyle : mUnselectedItemTitleStyle).getTextSizeSP();

                var tabTitleTextView = (TextView)view;
                tabTitleTextView.setTextColor(titleColor);
                tabTitleTextView.setTypeface(typeface);
                tabTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            } else if (view instanceof ImageView) {
                var tabTitleImageView = (ImageView)view;
                // SRC_ATOP tints only the image's non-transparent pixels with the title colour.
                tabTitleImageView.setColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP);
            }
        });
    }

    // Region of public implemented methods

    @Override
    public void setTheme(@NonNull TabNavigatorTheme tabNavigatorTheme) {
        // Stores the theme's colours, styles, thickness and paddings. Styles take effect at the
        // next restyle, and paddings only when tabs are next built by setViewPager.
        setBackgroundColor(tabNavigatorTheme.getBackgroundColor());

        mTabColorizer.setIndicatorColors(tabNavigatorTheme.getSelectedIndicatorColor());

        setBackgroundColor(tabNavigatorTheme.getBackgroundColor());

        updateGradients(tabNavigatorTheme.getBackgroundColor());

        // The selected and unselected styles set below must be non-null before setViewPager or any
        // restyle.
        mSelectedIndicatorThickness = tabNavigatorTheme.getSelectedIndicatorThickness();

        mSelectedItemTitleStyle = tabNavigatorTheme.getSelectedItemTitleStyle();
        mUnselectedItemTitleStyle = tabNavigatorTheme.getUnselectedItemTitleStyle();
        mIndicatorBackgroundColor = tabNavigatorTheme.getSelectionViewBackgroundColor();
        // Paddings are in dp and are only read by populateTabStrip.
        mTopVerticalTabPadding = tabNavigatorTheme.getTabBarViewTopPadding();
        mBottomVerticalTabPadding = tabNavigatorTheme.getTabBarViewBottomPadding();

        invalidate();
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // Remove the existing tab views
        runOnAllTabGroups(group -> group.removeAllViews());

        // Listeners are swapped only for a different pager, so calling again with the same pager
        // rebuilds the tabs without adding a second listener.
        if (viewPager != mViewPager) {
            if (mViewPager != null && mInternalViewPagerListener != null) {
                mViewPager.removeOnPageChangeListener(mInternalViewPagerListener);
            }

            // A new listener starts with its scroll state at idle.
            mInternalViewPagerListener = new InternalViewPagerListener();

            // Follow the page changes of the new view pager
            viewPager.addOnPageChangeListener(mInternalViewPagerListener);

            mViewPager = viewPager;
        }

        // Refresh all tabs
        populateTabStrip();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Only one external listener is held; setting another replaces it. It is called after the
        // tab bar has handled each event.
        mViewPagerPageChangeListener = listener;
    }

    @Override
    public void setTabTitleProvider(TabTitleProvider tabTitleProvider) {
        // Must be set before setViewPager, since building the tabs stops with a report when no
        // provider is present.
        mTabTitleProvider = tabTitleProvider;
    }

    @Override
    public void setTapToScrollToTopListener(@Nullable TapToScrollToTopListener tapToScrollToTopListener) {
        // Called when the user taps the tab that is already current; null disables it.
        mTapToScrollToTopListener = tapToScrollToTopListener;
    }
}
