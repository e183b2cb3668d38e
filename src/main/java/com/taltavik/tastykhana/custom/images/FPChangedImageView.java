/*
 * Intercepts setImageBitmap so each bitmap passes through changeBitmap before the view gets it.
 * Only this entry point is covered, so images set through setImageDrawable or setImageResource
 * show unchanged.
 */
package com.taltavik.tastykhana.custom.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * FPImageView that shows a changed copy of every bitmap it receives, loaded images included;
 * subclasses say how in changeBitmap.
 */
public class FPChangedImageView extends FPImageView {

    public FPChangedImageView(Context context) {
        this(context, null);
    }

    public FPChangedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FPChangedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the bitmap to show instead of the given one; the default shows it unchanged.
     */
    protected Bitmap changeBitmap(Bitmap bitmap) {
        return bitmap;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap is also passed to changeBitmap, so overrides must handle it, as
        // FPBlurredImageView does.
        super.setImageBitmap(changeBitmap(bitmap));
    }
}
