/*
 * Posts keyboard open and close events on the default EventBus by watching the height this layout
 * is offered during measurement. The first non-zero laid-out height is kept as the full height;
 * any later proposed height below it counts as keyboard up, and an event is posted only when that
 * state flips.
 */
package com.taltavik.tastykhana.custom.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.taltavik.tastykhana.callbacks.KeyboardEvent;

import de.greenrobot.event.EventBus;

public class MeasuredLayout extends LinearLayout {

    private KeyboardEvent mOpen = new KeyboardEvent(true);
    private KeyboardEvent mClose = new KeyboardEvent(false);
    private boolean isKeyboardUp = false;
    private int mOriginalHeight = 0;

    public MeasuredLayout(Context context) {
        super(context);
    }

    public MeasuredLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MeasuredLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MeasuredLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);

        // getHeight() is 0 before the first layout, so the baseline stays unset until then, and
        // with a 0 baseline every pass counts as keyboard down.
        if (mOriginalHeight == 0)
            mOriginalHeight = getHeight();

        // Example: baseline 1800 and proposed 1000 post one open event; further passes at 1000
        // post nothing, and a pass back at 1800 posts one close.
        if (mOriginalHeight > proposedheight) {
            if (!isKeyboardUp)
                EventBus.getDefault().post(mOpen);
            isKeyboardUp = true;
        }
        else{
            if (isKeyboardUp)
                EventBus.getDefault().post(mClose);
            isKeyboardUp = false;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
