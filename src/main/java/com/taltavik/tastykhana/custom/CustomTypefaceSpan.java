/*
 * Applies a given Typeface to spanned text both when it is measured and when it is drawn, so
 * layout and drawing use the same font.
 */
package com.taltavik.tastykhana.custom;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A typeface span that applies a loaded Typeface (e.g. an asset font) instead of a family name.
 * A null typeface leaves the paint unchanged.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeFace(ds, mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, mTypeface);
    }

    /**
     * Keeps the bold and italic style of the text: what the new typeface cannot render itself is
     * faked on the paint.
     */
    private static void applyCustomTypeFace(Paint paint, Typeface typeface) {
        if (typeface == null) {
            return;
        }
        // With no typeface on the paint, the text counts as normal style (0).
        int oldStyle = paint.getTypeface() == null ? 0 : paint.getTypeface().getStyle();
        // These are the style bits the old text had but the new typeface lacks. For example,
        // bold-italic text (3) with a bold typeface (1) gives 2, so only italic is faked.
        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew slants the glyph tops to the right, the way italic text leans.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
