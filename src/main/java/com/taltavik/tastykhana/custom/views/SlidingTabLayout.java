/*
 * Builds one tab view per adapter page inside a TabStrip, which is the only child of this
 * horizontal scroller. The strip's indicator and the scroll position are kept in step with a
 * ViewPager. setViewPager registers an InternalViewPagerListener and calls populateTabStrip. The
 * listener then passes the page and swipe offset to TabStrip.onViewPagerPageChanged, which
 * redraws, and to scrollToTab, which scrolls. A tab tap goes back to the pager through
 * setCurrentItem and returns through onPageSelected, and the colorizer lives on the strip, where
 * every draw reads it.
 */
package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab row for a ViewPager: one tab per page with the adapter's page title, an indicator under the
 * current tab that follows the swipe, and dividers between tabs, coloured by a TabColorizer. The
 * tabs share the width equally. Tabs can use a custom layout; it may be set before or after the
 * pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives colours by tab position: the strip asks for the indicator colour of the current and
     * next tab, and a divider colour for each gap and for the bottom border.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Space in dp kept between the left edge and a tab that is scrolled to, so that tab does not
     * sit flush against the edge.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

    /**
     * Converted to pixels once in the constructor and used only by scrollToTab.
     */
    private final int mTitleOffset;
    /**
     * 0 means no custom layout, and the default bold TextView is built instead.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private ViewPager mViewPager;
    private final TabStrip mTabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // fillViewport stretches the strip to the visible width when the tabs would be narrower,
        // which lets the weight-1 tabs share the full width.
        setFillViewport(true);
        // Density scaling, for example 24 dp at density 2.0 gives 48 px.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // The colorizer is stored on the strip itself; invalidate redraws the indicator and
        // dividers at once in the new colours.
        mTabStrip.mColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    /**
     * Tabs are inflated from layoutResId and the title goes into its textViewId; tabs already
     * built are rebuilt.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
        // With no pager there is nothing to build yet; setViewPager uses the stored layout when it
        // runs.
        if (mViewPager != null) {
            populateTabStrip();
        }
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared even when viewPager is null, which leaves an empty strip.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            // From here on, swipes and selections in the pager move the indicator and the scroll.
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private void populateTabStrip() {
        mTabStrip.removeAllViews();
        // The adapter is read only here, so a new adapter or page count shows only when
        // setViewPager or setCustomTabView runs again.
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        // One listener is shared by all tabs; a tab's index among the strip's children is its page
        // position.
        OnClickListener tabClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(mTabStrip.indexOfChild(v));
            }
        };
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitleView;
            if (mTabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                // The custom layout must contain a TextView with mTabViewTextViewId; if it does
                // not, this gives null and setText below throws.
                tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            } else {
                tabTitleView = createDefaultTabView(getContext());
                tabView = tabTitleView;
            }
            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            // Marks the tab of the current page at build time; later changes come from
            // onPageSelected.
            tabView.setSelected(i == mViewPager.getCurrentItem());
            // Width 0 with weight 1 gives every tab an equal share of the strip.
            mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Puts the indicator under the current page with no swipe offset.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // Brings the current tab into view again whenever the layout is attached to a window.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Scrolls so the tab, moved on by the swipe offset, sits a little in from the left edge.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        // Null when the index is past the tabs that were built, for example with no adapter; then
        // nothing scrolls.
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // The first tab at rest scrolls to 0; every other case keeps mTitleOffset of space on
            // the left. Example: tab 2 with left 300 px and an offset of 48 px scrolls to 252.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= mTitleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state from onPageScrollStateChanged; onPageSelected uses it to tell a swipe from a
         * jump.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset is the fraction of the way from page position to position + 1, so the
            // indicator and scroll move with the finger.
            View selectedTitle = mTabStrip.getChildAt(position);
            if (selectedTitle == null) {
                return;
            }
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            // Example: halfway from tab 1 to tab 2, with tab 1 200 px wide, scrolls to tab 1's
            // left plus 100 px.
            scrollToTab(position, (int) (positionOffset * selectedTitle.getWidth()));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // A selection without a swipe (a tab tap or setCurrentItem) gets no scroll callbacks.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Selection is updated in every case, whether swipe or jump, so tab selectors always
            // show the current page.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
        }
    }

    /**
     * The row of tabs; draws a bottom border, the indicator under the selected tab (blended
     * towards the next one while swiping) and dividers between tabs.
     */
    private static class TabStrip extends LinearLayout {
        /**
         * Sizes in dp, converted once in the constructor; the divider thickness goes straight into
         * mDividerPaint.
         */
        private static final int INDICATOR_THICKNESS_DIPS = 3;
        private static final int BORDER_THICKNESS_DIPS = 1;
        private static final int DIVIDER_THICKNESS_DIPS = 1;
        /**
         * Dividers cover this fraction of the strip's height and are centred vertically.
         */
        private static final float DIVIDER_HEIGHT = 0.5f;
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
        private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

        private final int mIndicatorThickness;
        private final int mBorderThickness;
        private final Paint mPaint = new Paint();
        private final Paint mDividerPaint = new Paint();
        /**
         * Null until setCustomTabColorizer is called; the two getters below then fall back to the
         * default colours.
         */
        private TabColorizer mColorizer;
        private int mSelectedPosition;
        /**
         * Fraction of the swipe from mSelectedPosition towards the next tab, 0 when the pager is
         * at rest.
         */
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; this turns drawing on so the indicator and
            // dividers appear.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);
            mBorderThickness = (int) (BORDER_THICKNESS_DIPS * density);
            mDividerPaint.setStrokeWidth((int) (DIVIDER_THICKNESS_DIPS * density));
        }

        /**
         * Only stores the state and asks for a redraw; onDraw does all the geometry.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        private int getIndicatorColor(int position) {
            return mColorizer != null ? mColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        private int getDividerColor(int position) {
            return mColorizer != null ? mColorizer.getDividerColor(position) : DEFAULT_DIVIDER_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int height = getHeight();
            final int childCount = getChildCount();
            if (childCount > 0) {
                // After a rebuild with fewer pages, mSelectedPosition may be past the last child;
                // getChildAt then returns null and no indicator is drawn.
                View selectedTitle = getChildAt(mSelectedPosition);
                if (selectedTitle != null) {
                    int left = selectedTitle.getLeft();
                    int right = selectedTitle.getRight();
                    int color = getIndicatorColor(mSelectedPosition);
                    // Blending happens only while swiping towards a following tab; the last tab
                    // has none.
                    if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                        int nextColor = getIndicatorColor(mSelectedPosition + 1);
                        if (color != nextColor) {
                            // nextColor gets the weight mSelectionOffset, so the colour shifts
                            // from this tab's towards the next one's as the swipe goes on.
                            color = blendColors(nextColor, color, mSelectionOffset);
                        }
                        View nextTitle = getChildAt(mSelectedPosition + 1);
                        // Linear interpolation of both edges. Example: offset 0.25 from left 0
                        // towards a next left of 200 puts the indicator's left at 50.
                        left = (int) (mSelectionOffset * nextTitle.getLeft() + (1f - mSelectionOffset) * left);
                        right = (int) (mSelectionOffset * nextTitle.getRight() + (1f - mSelectionOffset) * right);
                    }
                    mPaint.setColor(color);
                    canvas.drawRect(left, height - mIndicatorThickness, right, height, mPaint);
                }
            }

            // The full-width border uses the divider colour of position 0 and is drawn after the
            // indicator, so it covers the indicator's lowest pixels.
            mPaint.setColor(getDividerColor(0));
            canvas.drawRect(0, height - mBorderThickness, getWidth(), height, mPaint);

            // Example: a strip 40 px high gives dividers 20 px long, from y = 10 to y = 30.
            int dividerHeightPx = (int) (DIVIDER_HEIGHT * height);
            int separatorTop = (height - dividerHeightPx) / 2;
            // There are childCount - 1 gaps, and each line sits on a tab's right edge.
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                mDividerPaint.setColor(getDividerColor(i));
                canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx,
                        mDividerPaint);
            }
        }

        /**
         * Mixes two colours; ratio 1 gives color1, 0 gives color2.
         */
        private static int blendColors(int color1, int color2, float ratio) {
            // Each RGB channel is mixed on its own and alpha is forced to opaque, so any alpha in
            // the inputs is dropped. Example: ratio 0.5 of channel values 255 and 0 gives 127
            // after truncation.
            final float inverseRatio = 1f - ratio;
            float r = ((color1 >> 16) & 0xFF) * ratio + ((color2 >> 16) & 0xFF) * inverseRatio;
            float g = ((color1 >> 8) & 0xFF) * ratio + ((color2 >> 8) & 0xFF) * inverseRatio;
            float b = (color1 & 0xFF) * ratio + (color2 & 0xFF) * inverseRatio;
            return 0xFF000000 | ((int) r << 16) | ((int) g << 8) | (int) b;
        }
    }
}
