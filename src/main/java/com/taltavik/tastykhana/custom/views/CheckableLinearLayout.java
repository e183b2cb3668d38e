/*
 * Makes a LinearLayout behave as one checkable item. A click runs performClick, then toggle, then
 * setChecked. setChecked is the one place mChecked changes; it refreshes the drawable state,
 * pushes the value into Checkable descendants and reports it to a RadioLinearLayout parent.
 * mHasRadioBehaviour only limits what toggle may do and never blocks setChecked.
 */
package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A row that can be checked by a tap. The checked state is shown through the drawable state and
 * passed on to its checkable children (e.g. a radio button). With radio behaviour a tap on a
 * checked row keeps it checked. A RadioLinearLayout parent is told of every change.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    /**
     * Merged into the drawable state while checked, so selectors with state_checked match the
     * whole row.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked;
    private boolean mHasRadioBehaviour;

    public CheckableLinearLayout(Context context) {
        this(context, null);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so that taps reach performClick, which drives the toggle, even when no click
        // listener is set.
        setClickable(true);
    }

    public void setHasRadioBehaviour(boolean hasRadioBehaviour) {
        mHasRadioBehaviour = hasRadioBehaviour;
    }

    @Override
    public boolean performClick() {
        // Toggling before super.performClick means a click listener already sees the new checked
        // state.
        toggle();
        return super.performClick();
    }

    @Override
    public void toggle() {
        // In radio mode only the change from unchecked to checked passes here; unchecking then
        // comes only through setChecked(false), for example from the group when another row is
        // checked.
        if (!mHasRadioBehaviour || !mChecked) {
            setChecked(!mChecked);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current value is a no-op, which also stops the loop when the parent group
        // calls setChecked back on this row.
        if (mChecked != checked) {
            mChecked = checked;
            // Makes onCreateDrawableState run again so backgrounds gain or drop state_checked.
            refreshDrawableState();
            setChildrenChecked(this, checked);
            // Only a direct parent is notified; a row nested deeper inside a RadioLinearLayout is
            // not grouped.
            if (getParent() instanceof RadioLinearLayout) {
                ((RadioLinearLayout) getParent()).onChildCheckedChanged(this, checked);
            }
        }
    }

    /**
     * Depth-first walk; a Checkable child is set but not descended into, so checkables inside it
     * are reached only through its own setChecked.
     */
    private static void setChildrenChecked(ViewGroup group, boolean checked) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            } else if (child instanceof ViewGroup) {
                setChildrenChecked((ViewGroup) child, checked);
            }
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room for state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
