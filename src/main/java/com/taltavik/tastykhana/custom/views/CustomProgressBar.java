/*
 * ProgressBar subclass that adds no behaviour of its own; its three constructors only pass their
 * arguments through, so it can be built in code or inflated from a layout with or without a
 * default style.
 */
package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Progress bar whose progress can be driven by an ObjectAnimator on the "progress" property
 * (values 0 to 100) through the inherited public setProgress, as the splash screen does; used as
 * a plain spinner elsewhere.
 */
public class CustomProgressBar extends ProgressBar {

    public CustomProgressBar(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this form with the XML attributes.
     */
    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
