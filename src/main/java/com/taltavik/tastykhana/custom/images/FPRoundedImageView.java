/*
 * Turns each bitmap passed to changeBitmap into a circular crop with a white stroke ring, drawn on
 * a new ARGB_8888 bitmap. The diameter comes from the shorter side of the first bitmap and is then
 * reused for later bitmaps on the same view. The border width comes from a dimension resource.
 */
package com.taltavik.tastykhana.custom.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.taltavik.tastykhana.R;

public class FPRoundedImageView extends FPChangedImageView {

    private int mDiameter;
    private int mBorderWidth = (int) getResources().getDimension(R.dimen.separator_height);
    private int mBorderColor = getResources().getColor(android.R.color.white);

    public FPRoundedImageView(Context context) {
        this(context, null);
    }

    public FPRoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FPRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Bitmap getRoundedImage(Bitmap bitmap) {
        if (bitmap != null) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // Set only on first use; for example, a 200x300 bitmap sets the diameter to 200, and a
            // later 100x100 bitmap is still drawn on a 200 px canvas.
            if (mDiameter <= 0) {
                mDiameter = Math.min(w, h);
            }

            Bitmap circleBitmap = Bitmap.createBitmap(mDiameter, mDiameter,
                Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(circleBitmap);

            Paint borderPaint = new Paint();
            borderPaint.setColor(mBorderColor);
            borderPaint.setStrokeWidth(mBorderWidth);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);

            // The CLAMP shader draws the source unscaled from the top-left corner, so a 200x300
            // image shows its top 200x200 square, and any area past the source edges repeats the
            // edge pixels.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);

            c.drawCircle(mDiameter / 2, mDiameter / 2, mDiameter / 2, paint);
            // A radius of (diameter - border) / 2 keeps the whole stroke inside the canvas; for
            // example, a diameter of 200 and a border of 2 give radius 99, so the stroke covers 98
            // to 100. Integer division puts the centre of an odd diameter such as 201 at 100.
            c.drawCircle(mDiameter / 2, mDiameter / 2, (mDiameter - mBorderWidth) / 2, borderPaint);
            bitmap = circleBitmap;
        }

        return bitmap;
    }

    @Override
    protected Bitmap changeBitmap(Bitmap bitmap) {
        return getRoundedImage(bitmap);
    }

}
