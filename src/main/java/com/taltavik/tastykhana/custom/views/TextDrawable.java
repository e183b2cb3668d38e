/*
 * Draws two layers into one bounds rectangle: an optional additional drawable underneath and one
 * line of text centred over it. Size, bounds, alpha, colour filter and checked state are all
 * forwarded to the additional drawable, so it acts as part of this drawable, while the text uses
 * its own TextPaint. Every setter ends in invalidateSelf so the host view redraws.
 */
package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Drawable that draws a text (e.g. the basket count) centred over an additional drawable, which
 * also gives the size. setChecked passes state_checked to the additional drawable, so a selector
 * can show a different image.
 */
public class TextDrawable extends Drawable {

    private static final float TEXT_SIZE_SP = 12;
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    /**
     * An empty state set clears state_checked from the inner drawable.
     */
    private static final int[] UNCHECKED_STATE_SET = {};

    private final TextPaint mTextPaint;
    /**
     * Never null, because setText swaps null for an empty string, so draw always has text to pass.
     */
    private String mText = "";
    private Drawable mAdditionalDrawable;
    private boolean mChecked;

    public TextDrawable(Context context) {
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Centre alignment makes the x given to drawText the middle of the text.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // Converted from sp, so the text follows the user's font scale.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
    }

    public void setText(String text) {
        mText = text != null ? text : "";
        invalidateSelf();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidateSelf();
    }

    public void setTypeface(Typeface typeface) {
        mTextPaint.setTypeface(typeface);
        invalidateSelf();
    }

    public void setAdditionalDrawable(Drawable drawable) {
        mAdditionalDrawable = drawable;
        if (drawable != null) {
            // A drawable set after bounds were given takes the current bounds and checked state at
            // once, since onBoundsChange runs only on later changes.
            drawable.setBounds(getBounds());
            drawable.setState(mChecked ? CHECKED_STATE_SET : UNCHECKED_STATE_SET);
        }
        invalidateSelf();
    }

    public void setChecked(boolean checked) {
        // Stored so that a drawable added later starts in the same state.
        mChecked = checked;
        if (mAdditionalDrawable != null) {
            mAdditionalDrawable.setState(checked ? CHECKED_STATE_SET : UNCHECKED_STATE_SET);
        }
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mAdditionalDrawable != null) {
            mAdditionalDrawable.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means no intrinsic size, so the host sizes this drawable from its bounds alone.
        return mAdditionalDrawable != null ? mAdditionalDrawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mAdditionalDrawable != null ? mAdditionalDrawable.getIntrinsicHeight() : -1;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mAdditionalDrawable != null) {
            mAdditionalDrawable.draw(canvas);
        }
        // Example: ascent -30 and descent 8 move the baseline 11 px below the centre.
        Rect bounds = getBounds();
        // The baseline is moved so the text is centred vertically, not sitting on the centre line.
        float y = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, bounds.exactCenterX(), y, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mTextPaint.setAlpha(alpha);
        if (mAdditionalDrawable != null) {
            mAdditionalDrawable.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mTextPaint.setColorFilter(colorFilter);
        if (mAdditionalDrawable != null) {
            mAdditionalDrawable.setColorFilter(colorFilter);
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, since the text and the inner drawable may leave pixels
        // uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
