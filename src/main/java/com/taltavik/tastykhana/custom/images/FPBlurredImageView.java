/*
 * Turns each incoming bitmap into a smaller, blurred copy. It shrinks the bitmap by SCALE_DOWN,
 * copies the pixels into an int array, runs a box blur along the rows and then along the columns,
 * and builds a new ARGB_8888 bitmap from the result. The incoming bitmap itself is not written to.
 */
package com.taltavik.tastykhana.custom.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * Shows a blurred copy of the loaded image. The image is first scaled down, which makes the blur
 * cheap and softer; the MATRIX scaling of FPImageView stretches it back to the view width.
 */
public class FPBlurredImageView extends FPChangedImageView {

    /**
     * Divides both sides, so the blur works on a sixteenth of the pixels. For example, a 1080x720
     * image becomes 270x180.
     */
    private static final int SCALE_DOWN = 4;
    /**
     * Each output pixel averages 9 samples along a line (2*4+1). After both passes it averages a
     * 9x9 square of the small image.
     */
    private static final int BLUR_RADIUS = 4;

    public FPBlurredImageView(Context context) {
        this(context, null);
    }

    public FPBlurredImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FPBlurredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected Bitmap changeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The minimum of 1 keeps a side valid when the bitmap is under 4 pixels long on that side.
        int w = Math.max(1, bitmap.getWidth() / SCALE_DOWN);
        int h = Math.max(1, bitmap.getHeight() / SCALE_DOWN);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        // A box blur run along rows, then along columns, is a full two-dimensional box blur.
        boxBlur(pixels, buffer, w, h, 1, w);
        // Second pass: each of the w lines is a column of length h, with step w down a column and
        // 1 to the next column. It writes the final result back into pixels.
        boxBlur(buffer, pixels, h, w, w, 1);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each pixel with BLUR_RADIUS neighbours on each side along one direction, per
     * channel. lines lines of length pixels each; step moves along a line, lineStep to the next
     * line. Edges repeat the border pixel.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        // The number of samples in the sliding window, used as the divisor of every average.
        int window = BLUR_RADIUS * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the sums for output 0. Indices -4 to 4 clamp to 0 through 4, so the first
            // pixel is counted five times in all.
            for (int i = -BLUR_RADIUS; i <= BLUR_RADIUS; i++) {
                int p = in[start + clamp(i, length) * step];
                // The unsigned shift keeps alpha above 127 from carrying the sign bit into the
                // sum.
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                // Integer division rounds each channel down. Each average stays within 0 to 255,
                // so the shifted channels never overlap.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // The window slides by one: the sample at i-4 leaves and the one at i+5 enters.
                // Each step therefore costs the same whatever the radius.
                int outgoing = in[start + clamp(i - BLUR_RADIUS, length) * step];
                int incoming = in[start + clamp(i + BLUR_RADIUS + 1, length) * step];
                a += (incoming >>> 24) - (outgoing >>> 24);
                r += ((incoming >> 16) & 0xFF) - ((outgoing >> 16) & 0xFF);
                g += ((incoming >> 8) & 0xFF) - ((outgoing >> 8) & 0xFF);
                b += (incoming & 0xFF) - (outgoing & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        // Clamping beyond either end repeats the first or last pixel. With a length of 1, every
        // index maps to 0.
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
