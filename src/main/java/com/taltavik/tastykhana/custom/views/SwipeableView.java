/*
 * Slides the row's content by scrolling this FrameLayout horizontally, from 0 when closed to the
 * width of rightView when opened. onLayout places rightView just outside the right edge. Touches
 * pass through onInterceptTouchEvent and onTouchEvent: startTouch records the down point,
 * checkStartDrag decides when a swipe begins, and moves then drag the scroll. On lift or cancel,
 * settle picks an end state and passes it to setState, which either animates with a ValueAnimator
 * or jumps, and onLayout re-applies mState whenever no drag or animation is running.
 */
package com.taltavik.tastykhana.custom.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.taltavik.tastykhana.R;

/**
 * Row that reveals an action view (id rightView, laid out just past its right edge) when swiped to
 * the left. The content and the action slide together by scrolling; the background stays. A tap
 * that is not a swipe goes to the listener's performClick, and each animated settle is reported
 * through onViewTranslated.
 */
public class SwipeableView extends FrameLayout {

    /**
     * Only closed and opened are targets for setState; moving is set while a finger drags.
     */
    public static final int STATE_CLOSED = 0;
    public static final int STATE_MOVING = 1;
    public static final int STATE_OPENED = 2;

    private static final int ANIMATION_DURATION = 200;

    private int mState = STATE_CLOSED;
    private SwipeListenerInterface mSwipeListener;
    private ValueAnimator mAnimator;
    /**
     * Least travel, in px, before a move counts as a swipe, taken from the system configuration.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Scroll position when the gesture or drag began; finger movement is measured from it.
     */
    private int mStartScrollX;
    private boolean mDragging;

    public SwipeableView(Context context) {
        this(context, null);
    }

    public SwipeableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListenerInterface listener) {
        mSwipeListener = listener;
    }

    /**
     * @param state   STATE_CLOSED or STATE_OPENED
     * @param animate slides to the state and reports it when done; otherwise jumps there silently
     */
    public void setState(int state, boolean animate) {
        // A slide still running is stopped first; its cancel flag keeps it from reporting.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mState = state;
        // The open position is the action's measured width, which is 0 before measuring, so an
        // early open is applied again by onLayout.
        int targetX = state == STATE_OPENED ? getRightViewWidth() : 0;
        if (animate) {
            mAnimator = ValueAnimator.ofInt(getScrollX(), targetX);
            mAnimator.setDuration(ANIMATION_DURATION);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollTo((Integer) animation.getAnimatedValue(), 0);
                }
            });
            mAnimator.addListener(new AnimatorListenerAdapter() {
                // Each animation gets its own flag; a cancel is followed by an end call, and the
                // flag keeps a cancelled slide from reporting.
                private boolean mCancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mAnimator = null;
                    if (!mCancelled && mSwipeListener != null) {
                        mSwipeListener.onViewTranslated(SwipeableView.this, mState == STATE_OPENED);
                    }
                }
            });
            mAnimator.start();
        } else {
            // A jump reports nothing to the listener.
            scrollTo(targetX, 0);
        }
    }

    private View getRightView() {
        return findViewById(R.id.rightView);
    }

    private int getRightViewWidth() {
        View rightView = getRightView();
        return rightView != null ? rightView.getMeasuredWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View rightView = getRightView();
        if (rightView != null) {
            // Placed at x = width, just outside the visible area, keeping its own vertical
            // position from the frame's layout; scrolling by its width brings it in.
            int width = right - left;
            rightView.layout(width, rightView.getTop(), width + rightView.getMeasuredWidth(), rightView.getBottom());
        }
        // The width of the action is known only now, so a state set before layout is applied here.
        if (mAnimator == null && !mDragging) {
            scrollTo(mState == STATE_OPENED ? getRightViewWidth() : 0, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception begins only once a swipe is detected, so child views still get taps and the
        // row takes the rest of a drag.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                // Pressed feedback shows during a touch until it becomes a swipe or ends.
                setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                if (mDragging) {
                    // Moving the finger left raises the scroll. Example: start scroll 0, down at
                    // 300, finger at 220 gives 80, then clamped to between 0 and the action's
                    // width.
                    int x = mStartScrollX + (int) (mDownX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, getRightViewWidth())), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                setPressed(false);
                if (mDragging) {
                    settle();
                } else if (mSwipeListener != null) {
                    mSwipeListener.performClick(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mDragging) {
                    settle();
                }
                break;
            default:
                break;
        }
        // Every event is consumed so the whole gesture keeps coming to this view.
        return true;
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mStartScrollX = getScrollX();
        mDragging = false;
    }

    /**
     * A mostly horizontal move past the touch slop starts a swipe; the list may no longer take the
     * gesture for scrolling.
     */
    private void checkStartDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            mState = STATE_MOVING;
            if (mAnimator != null) {
                mAnimator.cancel();
            }
            // The drag is measured from where it began, not from the down point, so the row does
            // not jump by the slop distance.
            mDownX = ev.getX();
            mStartScrollX = getScrollX();
            setPressed(false);
            if (getParent() != null) {
                // Stops a scrolling parent, such as a list, from taking the gesture once the swipe
                // has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    /**
     * Opens when more than half of the action is shown, otherwise closes.
     */
    private void settle() {
        mDragging = false;
        // Example: an action 200 px wide scrolled to 120 gives 240 > 200 and opens; at 100 it
        // closes.
        setState(getScrollX() * 2 > getRightViewWidth() ? STATE_OPENED : STATE_CLOSED, true);
    }

    public interface SwipeListenerInterface {
        /**
         * Called when the row has settled after a slide.
         */
        void onViewTranslated(View swipeableView, boolean isOpened);

        /**
         * Called for a tap on the row that is not a swipe.
         */
        void performClick(View swipeableView);
    }
}
