/*
 * A ViewPager whose user swiping can be switched off. When swiping is disabled, both touch
 * handling and touch interception return false, so drags never move the pager, while
 * setCurrentItem and other calls in code still change pages. Any exception thrown by the base
 * touch handling is swallowed and the event is reported as unhandled.
 */
package com.taltavik.tastykhana.custom.views.viewpager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BasketViewPager extends ViewPager {
    /**
     * Only the XML-inflation constructor sets this to true. The one-argument constructor leaves it
     * false, so a pager built in code starts with swiping off.
     */
    private boolean swipeEnabled;

    public BasketViewPager(Context context) {
        super(context);
    }

    public BasketViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeEnabled = true;
    }

    protected boolean canSwipe() {
        return swipeEnabled;
    }

    public void setEnableSwipe(boolean b) {
        swipeEnabled = b;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canSwipe()) {
            try {
                return super.onTouchEvent(event);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // Interception is refused during a fake drag, so touches then go to the child views rather
        // than being claimed by the pager.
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
