/*
 * Paints the frame's background as two rectangles split at a fraction of the width. Both paints
 * start with the onboarding background colour. setCustomColor() then stores the split fraction and
 * two colour resource ids. A colour is resolved only for an id above zero.
 */
package com.taltavik.tastykhana.custom.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.taltavik.tastykhana.R;

public class FrameWithPartialBackground extends FrameLayout {

    private Paint mLeftPaint;
    private Paint mRightPaint;

    private float mMiddlePosition;
    private int mLeftColorResource;
    private int mRightColorResource;

    public FrameWithPartialBackground(Context context) {
        super(context);
        init();
    }

    public FrameWithPartialBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FrameWithPartialBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public FrameWithPartialBackground(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // FrameLayout skips onDraw by default, so the split background would never be painted
        // without this.
        setWillNotDraw(false);
        int color =  getResources().getColor(R.color.onboarding_marketing_background);
        mLeftPaint = new Paint();
        mLeftPaint.setColor(color);

        mRightPaint = new Paint();
        mRightPaint.setColor(color);
    }

    public void setCustomColor(float middlePosition, int leftColor, int rightColor) {
        mMiddlePosition = middlePosition;
        mLeftColorResource = leftColor;
        if(leftColor > 0) {
            mLeftPaint.setColor(getResources().getColor(leftColor));
        }
        mRightColorResource = rightColor;
        if(rightColor > 0) {
            mRightPaint.setColor(getResources().getColor(rightColor));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With width 400 and mMiddlePosition 0.25, the left rect covers x 0 to 100 and the right
        // covers 100 to 400. Each side is drawn only if its resource id is positive, so nothing is
        // painted before setCustomColor() runs.
        if(mMiddlePosition >= 0) {
            if(mLeftColorResource > 0) {
                canvas.drawRect(0, 0, getWidth() * mMiddlePosition, getHeight(), mLeftPaint);
            }
            if(mRightColorResource > 0) {
                canvas.drawRect(getWidth() * mMiddlePosition, 0, getWidth(), getHeight(), mRightPaint);
            }
        }
        // Called after the rectangles so the frame's own drawing sits on top of them.
        super.onDraw(canvas);
    }
}
