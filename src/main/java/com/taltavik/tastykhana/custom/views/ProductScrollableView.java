/*
 * Vendor header that stretches when the user pulls down at the top of a scroll and shrinks when
 * they push up or when closeView animates it back. Four children are stacked: a plain image, a
 * blurred copy, a translucent overlay and a rounded image centred at the bottom. The extra height
 * lives in mCurrentTranslateY and is applied by setCurrentTranslateY, which resizes the view and
 * fades the blurred, overlay and rounded layers. drawChild then clips and vertically centres the
 * image layers for the current height, and a one-shot pre-draw listener records the laid-out
 * height all these sizes build on.
 */
package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.images.FPBlurredImageView;
import com.taltavik.tastykhana.custom.images.FPImageView;
import com.taltavik.tastykhana.custom.images.FPRoundedImageView;

public class ProductScrollableView extends RelativeLayout {

    /**
     * Bottom strip of the non-rounded layers hidden while unstretched: initial height minus the
     * header image size, set in the pre-draw listener.
     */
    private int mImagePadding;

    public ProductScrollableView(Context context) {
        super(context);
        addImageViews(context);
        getViewTreeObserver().addOnPreDrawListener(new SwipeViewPreDrawListener());
    }

    public ProductScrollableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addImageViews(context);
        getViewTreeObserver().addOnPreDrawListener(new SwipeViewPreDrawListener());
    }

    public ProductScrollableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addImageViews(context);
        getViewTreeObserver().addOnPreDrawListener(new SwipeViewPreDrawListener());
    }

    private void addImageViews(Context context) {
        mMaxTranslateRoundImage = (int) context.getResources().getDimension(R.dimen.max_translate_images);

        // Screen height for now; the pre-draw listener subtracts the initial header height to give
        // the lower limit used by getMaxHeight.
        mMinTranslateHeight = getResources().getDisplayMetrics().heightPixels;

        // Children are not clipped to their own bounds, so the translation in drawChild decides
        // what of each image shows, with the clipRect there bounding the non-rounded layers.
        setClipChildren(false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        mNormalImage = new FPImageView(context);
        mNormalImage.setScaleType(ImageView.ScaleType.MATRIX);
        mNormalImage.setLayoutParams(params);
        addView(mNormalImage);

        mBlurredImage = new FPBlurredImageView(context);
        mBlurredImage.setScaleType(ImageView.ScaleType.MATRIX);
        mBlurredImage.setLayoutParams(params);
        addView(mBlurredImage);

        mTransparentLayer = new ImageView(context);
        mTransparentLayer.setScaleType(ImageView.ScaleType.FIT_XY);
        mTransparentLayer.setLayoutParams(new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mTransparentLayer.setImageResource(R.drawable.transparent_layer);
        addView(mTransparentLayer);

        mRoundedImage = new FPRoundedImageView(context);

        int squareSize = (int) context.getResources().getDimension(R.dimen.vendor_header_height);
        LayoutParams roundedParams = new LayoutParams(squareSize, squareSize);
        roundedParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        roundedParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRoundedImage.setLayoutParams(roundedParams);
        addView(mRoundedImage);
    }

    public void setImageUrl(String imageUrl) {
        mNormalImage.loadUrl(imageUrl);
        mBlurredImage.loadUrl(imageUrl);
        mRoundedImage.loadUrl(imageUrl);
    }

    private FPBlurredImageView mBlurredImage;
    private ImageView mTransparentLayer;
    private FPRoundedImageView mRoundedImage;
    private FPImageView mNormalImage;
    /**
     * Extra height in pixels on top of the laid-out height; setCurrentTranslateY keeps it at zero
     * or above.
     */
    private float mCurrentTranslateY = 0;
    private int mMaxTranslateRoundImage = 0;
    /**
     * -1 until the pre-draw listener runs; until then setCurrentTranslateY stores a value without
     * resizing.
     */
    private int mInitialHeight = -1;
    private int mMinTranslateHeight = 0;

    /**
     * Handles a pull-down (dy < 0) only while the content is at the top, and a push-up (dy > 0)
     * only while the header is stretched; && binds tighter than ||. Returns true when the move was
     * applied, false when it was ignored or clamped at zero.
     */
    public boolean onTranslationY(int dy, int scrollY) {

        boolean handledEvent = false;
        if (dy < 0 && scrollY <= 0 || dy > 0 && mCurrentTranslateY > 0) {
            float newTranslate = mCurrentTranslateY;

            if (newTranslate > 0 && dy < 0) {////drag down
                // add reverse dumping
                int maxHeight = getMaxHeight();
                // Pulling gets harder as the header grows: the share of the stretch range already
                // used scales the move down, reaching no growth at the full range. Example: range
                // 1200 and translate 600 give 0.5, so dy -20 adds 10 pixels.
                float hardPercent = Math.abs(newTranslate / (maxHeight - mInitialHeight));
                if (hardPercent > 1.f) {
                    hardPercent = 1.f;
                }
                float changeValue = dy * (1 - hardPercent);

                newTranslate -= changeValue;
            } else {
                // The first pull from zero and every push-up move one to one; pushing below zero
                // is clamped by setCurrentTranslateY.
                newTranslate -= dy;
            }

            handledEvent = setCurrentTranslateY(newTranslate);
        }

        return handledEvent;
    }

    public void closeView() {
        if (mCurrentTranslateY != 0) {
            // Stops earlier animations, then walks the translate back to 0 over the platform's
            // long animation time, each frame going through setCurrentTranslateY.
            ValueAnimator.clearAllAnimations();
            ValueAnimator animatorTrans = ValueAnimator.ofInt((int) mCurrentTranslateY, 0);
            animatorTrans.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setCurrentTranslateY(((Integer) animation.getAnimatedValue()).intValue());
                }
            });
            animatorTrans.setDuration(getContext().getResources().getInteger(android.R.integer.config_longAnimTime));
            animatorTrans.start();
        }
    }

    public void onTouch() {
        // clearAllAnimations is static, so a touch stops every running animator of this library on
        // the thread, including a closeView animation.
        ValueAnimator.clearAllAnimations();
    }

    /**
     * The scaled height of the plain image's drawable, or the initial height when it has none, but
     * never less than mMinTranslateHeight.
     */
    private int getMaxHeight() {
        int maxHeight = getMaxHeightForView(mNormalImage, mInitialHeight);
        if (maxHeight < mMinTranslateHeight) {
            maxHeight = mMinTranslateHeight;
        }
        return maxHeight;
    }

    private boolean setCurrentTranslateY(float currentTranslateY) {
        boolean valid = true;
        if (currentTranslateY < 0) {
            currentTranslateY = 0;
            valid = false;
        }
        if (mCurrentTranslateY != currentTranslateY) {
            mCurrentTranslateY = currentTranslateY;
            // Resizing and fading need the laid-out height, so they wait for the pre-draw
            // listener.
            if (mInitialHeight >= 0) {
                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                layoutParams.height = (int) (mInitialHeight + mCurrentTranslateY);
                setLayoutParams(layoutParams);

                float alpha = calculateAlpha(currentTranslateY);
                ViewHelper.setAlpha(mBlurredImage, alpha);
                ViewHelper.setAlpha(mTransparentLayer, alpha);
                ViewHelper.setAlpha(mRoundedImage, alpha);
                invalidate();
            }
        }
        return valid;
    }

    private int getMaxHeightForView(ImageView view, int defaultHeight) {
        int height = defaultHeight;
        if (view != null) {
            Drawable drawable = view.getDrawable();
            if (drawable != null) {
                Rect rect = drawable.getBounds();
                Matrix matrix = view.getImageMatrix();
                float[] values = new float[9];
                matrix.getValues(values);
                // Drawable bounds height times the matrix Y scale. Example: bounds 0 to 500 at
                // scale 2 give 1000.
                height = (int) (((-rect.top + rect.bottom) * values[Matrix.MSCALE_Y]));
            }
        }
        return height;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        canvas.save();

        if (child instanceof ImageView) {
            int correctedPadding = 0;
            // The clipped strip shrinks linearly with the stretch. Example: padding 100 and max
            // translate 200 at translate 50 give 0.25, so 75 pixels are clipped; at 200 or more
            // none are.
            if (!(child instanceof FPRoundedImageView)) {
                float value = mCurrentTranslateY / mMaxTranslateRoundImage;
                correctedPadding = (int) (mImagePadding * (1 - value));
                if (correctedPadding < 0)
                    correctedPadding = 0;
                canvas.clipRect(0, 0, getWidth(), getHeight() - correctedPadding);
            }

            final int height = getMaxHeightForView((ImageView) child, 0);
            final int availableHeight = getHeight() - correctedPadding;
            int translateY = 0;
            // Non-rounded layers are centred in the unclipped height. Example: height 400, clip 75
            // and image height 500 give (325 - 500) / 2 = -87, shifting the image up. The rounded
            // image keeps its bottom-centre place.
            if (!(child instanceof FPRoundedImageView))
                translateY = (availableHeight - height) / 2;
            canvas.translate(0, translateY);
        }
        // save and restore keep one child's clip and translation from leaking into the next.
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restore();

        return result;
    }

    private float calculateAlpha(float y) {
        // Example: max translate 200 and y 50 give alpha 0.75; y of 200 or more gives 0.
        float value = y / mMaxTranslateRoundImage;
        float alpha = 1.0f - value;

        if (alpha < 0) {
            alpha = 0.0f;
        } else if (alpha > 1.0) {
            alpha = 1.0f;
        }
        return alpha;
    }

    private class SwipeViewPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        @Override
        public boolean onPreDraw() {
            // Runs before the first draw and removes itself, so these sizes are captured once.
            mInitialHeight = getHeight();
            mMinTranslateHeight -= mInitialHeight;
            mImagePadding = mInitialHeight - (int) getContext().getResources().getDimension(R.dimen.vendor_header_image_size);
            getViewTreeObserver().removeOnPreDrawListener(this);
            if (mCurrentTranslateY != 0) {
                setCurrentTranslateY(mCurrentTranslateY);
            }
            // Returning false cancels this drawing pass.
            return false;
        }
    }
}
