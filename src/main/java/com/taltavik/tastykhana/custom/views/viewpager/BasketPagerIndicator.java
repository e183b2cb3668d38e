/*
 * Registers itself as the pager's OnPageChangeListener and keeps mCurrentPage up to date from
 * onPageSelected or setCurrentItem. Each onDraw works from that value and the adapter's page
 * count. Only onPageSelected changes what is drawn; scroll and scroll-state events are passed
 * through to mListener unchanged. The adapter is read at every draw, so a new page count shows
 * once notifyDataSetChanged invalidates.
 */
package com.taltavik.tastykhana.custom.views.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.taltavik.tastykhana.R;

/**
 * Step indicator for the checkout pager: one dot per page joined by a line, with the steps up to
 * the current page marked. It listens to the pager and forwards every page event to one more
 * listener.
 */
public class BasketPagerIndicator extends View implements PageIndicator {

    /**
     * Set only through setViewPager; setCurrentItem needs it to be set first.
     */
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private final Paint mDonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTodoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BasketPagerIndicator(Context context) {
        this(context, null);
    }

    public BasketPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDonePaint.setColor(getResources().getColor(R.color.normal_green));
        mTodoPaint.setColor(getResources().getColor(R.color.lighter_grey));
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Setting the same pager again does nothing, so the listener is not added twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Removed from the old pager so that pager stops driving this indicator.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        // view must not be null, as this call on a null pager throws.
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        // mCurrentPage is also set here so the redraw does not wait for the pager's callback.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without a pager, an adapter or at least one page.
        int count = mViewPager != null && mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
        if (count == 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Each step owns an equal slice of the width, with its dot in the middle of the slice.
        float step = width / (float) count;
        // The dot's diameter is at most half a slice, which leaves room for the joining line, and
        // it is also capped by the height. Example: a width of 400 with 4 pages gives a step of
        // 100 and a radius of min(height / 2, 25).
        float radius = Math.min(height / 2f, step / 4f);
        float cy = getPaddingTop() + height / 2f;
        // The joining line is two thirds of the radius thick.
        float lineHalf = radius / 3f;
        for (int i = 0; i < count; i++) {
            float cx = getPaddingLeft() + step * (i + 0.5f);
            Paint paint = i <= mCurrentPage ? mDonePaint : mTodoPaint;
            if (i > 0) {
                // The line runs from the previous dot's centre to this one, in this step's paint,
                // so the line leading into the current step is marked too.
                canvas.drawRect(cx - step, cy - lineHalf, cx, cy + lineHalf, paint);
            }
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }
}
