/*
 * A ViewPager that can lock swiping on its first page, and that posts a ChangePageEvent on the
 * default EventBus when the user drags leftward on the last page, where the pager has nowhere
 * further to go. onTouchEvent passes each event to moveRightDetection before the base handling,
 * and mStartDragX carries the drag start from one event to the next. Interception uses the same
 * swipe check and skips fake drags.
 */
package com.taltavik.tastykhana.custom.views.viewpager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.taltavik.tastykhana.callbacks.ChangePageEvent;

import de.greenrobot.event.EventBus;

public class OnboardingViewPager extends ViewPager {

    private boolean swipeEnabled;
    /**
     * The x of the drag start on the last page. A value of 0 means unset, so a MOVE that follows a
     * reset adopts its own x as the start.
     */
    float mStartDragX;

    public OnboardingViewPager(Context context) {
        super(context);
    }

    public OnboardingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeEnabled = true;
    }

    protected boolean canSwipe() {
        // The flag restricts only the first page; every other item accepts swipes. For example,
        // with swipeEnabled false, item 0 refuses touches while item 2 accepts them.
        return getCurrentItem() != 0 || swipeEnabled;
    }

    public void setEnableSwipe(boolean b) {
        swipeEnabled = b;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canSwipe()) {
            try {
                moveRightDetection(event);
                return super.onTouchEvent(event);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private void moveRightDetection(MotionEvent event) {
        // getAdapter() must be non-null here. A null adapter throws, which onTouchEvent catches
        // and reports as unhandled. Away from the last page the start is cleared, so a later drag
        // there begins fresh.
        if (getCurrentItem() == getAdapter().getCount() - 1) {
            int action = event.getAction();
            float x = event.getX();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    if(mStartDragX == 0.0f){
                        mStartDragX = x;
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    mStartDragX = x;
                    break;

                // An UP that ends left of the start posts the event; for example, down at x=300
                // and up at x=120. Any other UP clears the start.
                case MotionEvent.ACTION_UP:
                    if (x < mStartDragX) { //Detected a swipe past the last page
                        EventBus.getDefault().post(new ChangePageEvent());
                    } else {
                        mStartDragX = 0;
                    }
                    break;

                default:
                    break;
            }
        } else {
            mStartDragX = 0;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (!isFakeDragging() && canSwipe()) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
