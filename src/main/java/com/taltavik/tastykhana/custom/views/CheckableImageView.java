/*
 * Adds a checked state to an ImageView. A tap goes through performClick, which toggles the state.
 * setChecked refreshes the drawable state so state_checked reaches the drawables, and it tells the
 * listener only on a real change. Error messages are forwarded to an optional
 * ErrorMessageListener, since the view has no error display of its own.
 */
package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.taltavik.tastykhana.callbacks.ErrorMessageListener;

/**
 * Image used as a check box: a tap toggles it, the checked state reaches the drawables (a
 * selector with state_checked shows checked and unchecked images) and the listener is told.
 * Errors about it are shown by a separate error handler, e.g. the text next to it.
 */
public class CheckableImageView extends ImageView implements Checkable {

    /**
     * Merged into the drawable state while the view is checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    private ErrorMessageListener mErrorHandler;

    public CheckableImageView(Context context) {
        this(context, null);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Clickable, so a tap reaches performClick even without a click listener.
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Toggles before calling super, so a click listener already sees the new state.
        toggle();
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value again does nothing, so the listener only hears of real
        // changes.
        if (mChecked != checked) {
            mChecked = checked;
            // Rebuilds the drawable state through onCreateDrawableState, so a state_checked
            // selector swaps its image.
            refreshDrawableState();
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, which mergeDrawableStates needs room for.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public void setErrorHandler(ErrorMessageListener errorHandler) {
        mErrorHandler = errorHandler;
    }

    /**
     * Shows the message in the error handler; 0 clears it.
     */
    public void displayError(int errorResource) {
        // With no handler set, the error is dropped.
        if (mErrorHandler != null) {
            mErrorHandler.displayError(errorResource);
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableImageView view, boolean isChecked);
    }
}
