/*
 * Base for clickable text spans whose underline is chosen per instance; subclasses still supply
 * the onClick behavior.
 */
package com.taltavik.tastykhana.custom;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class CustomClickableSpan extends ClickableSpan {

    private boolean mShouldUnderline = false;

    public CustomClickableSpan(boolean shouldUnderline) {
        mShouldUnderline = shouldUnderline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Only the underline flag is set here, so the text keeps the TextPaint's current color
        // instead of the link color that ClickableSpan's default would apply.
        ds.setUnderlineText(mShouldUnderline);
    }
}
