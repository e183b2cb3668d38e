/*
 * Keeps single selection over CheckableLinearLayout views by id. check() drives the rows from
 * outside, and onChildCheckedChanged is called back from a row's setChecked after a tap. Both
 * paths uncheck the previous row through setCheckedStateForView, then record the id in
 * setCheckedId, the only place the listener is called. mProtectFromCheckedChange mutes the
 * callbacks that the group's own setChecked calls set off.
 */
package com.taltavik.tastykhana.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that works like a RadioGroup for its CheckableLinearLayout children: at most one
 * is checked, and the listener gets the id of a newly checked child. Other children (separators)
 * are ignored.
 */
public class RadioLinearLayout extends LinearLayout {

    /**
     * NO_ID means no row is checked.
     */
    private int mCheckedId = View.NO_ID;
    /**
     * True only while the group itself is changing rows, so their callbacks return at once.
     */
    private boolean mProtectFromCheckedChange;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public RadioLinearLayout(Context context) {
        super(context);
    }

    public RadioLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * Checks the child with this id and unchecks the previous one; -1 only clears the selection
     * and is not reported to the listener.
     */
    public void check(int id) {
        // Checking the current id again does nothing, but NO_ID always passes so the selection can
        // be cleared.
        if (id != View.NO_ID && id == mCheckedId) {
            return;
        }
        // The guard stops the two setChecked calls below from re-entering onChildCheckedChanged
        // and recording an id before this method does.
        mProtectFromCheckedChange = true;
        setCheckedStateForView(mCheckedId, false);
        setCheckedStateForView(id, true);
        mProtectFromCheckedChange = false;
        setCheckedId(id);
    }

    /**
     * Called by a CheckableLinearLayout child whenever its state changes.
     */
    void onChildCheckedChanged(CheckableLinearLayout child, boolean checked) {
        // Only a newly checked row is acted on; an uncheck reported by a row leaves mCheckedId as
        // it is.
        if (mProtectFromCheckedChange || !checked) {
            return;
        }
        mProtectFromCheckedChange = true;
        // Example: rows A and B with A checked; a tap on B calls this with B, which unchecks A
        // under the guard and then records B.
        if (mCheckedId != View.NO_ID && mCheckedId != child.getId()) {
            setCheckedStateForView(mCheckedId, false);
        }
        mProtectFromCheckedChange = false;
        setCheckedId(child.getId());
    }

    private void setCheckedId(int id) {
        // changed is worked out before mCheckedId is overwritten.
        boolean changed = id != mCheckedId;
        mCheckedId = id;
        if (changed && id != View.NO_ID && mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, id);
        }
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        if (viewId != View.NO_ID) {
            // findViewById searches the whole subtree, so the id need not belong to a direct
            // child, but only CheckableLinearLayout views are changed.
            View view = findViewById(viewId);
            if (view instanceof CheckableLinearLayout) {
                ((CheckableLinearLayout) view).setChecked(checked);
            }
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioLinearLayout group, int checkedId);
    }
}
