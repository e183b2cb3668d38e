/*
 * expand and collapse each clear any running animation on the view and start a HeightAnimation,
 * which rewrites the layout height on every frame. Each can also turn the arrow over the same
 * duration. setViewSize should be called before either, or both shared sizes are 0. collapse
 * records the view's height in a weak map that the next expand takes out. When an animation ends,
 * the view returns to wrap_content and, after a collapse, is hidden.
 */
package com.taltavik.tastykhana.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Drop-down of a view by animating its height between a collapsed and an expanded size, with an
 * optional arrow that turns to point up while the view is open.
 */
public class DropDownAnimation {

    /**
     * In milliseconds, as both Animation.setDuration and ViewPropertyAnimator.setDuration take.
     */
    private static final long DURATION = 300;

    /**
     * The last sizes measured by a screen; one pair serves every screen.
     */
    private static int sCollapsedHeight;
    private static int sExpandedHeight;
    /**
     * The height a view had when it was last collapsed, so it opens again to its own size.
     */
    private static final Map<View, Integer> sCollapsedViews = new WeakHashMap<>();

    public static void setViewSize(int collapsedHeight, int expandedHeight) {
        sCollapsedHeight = collapsedHeight;
        sExpandedHeight = expandedHeight;
    }

    /**
     * Shows the view and grows it from the collapsed to its expanded height.
     */
    public static void expand(final View view, ImageView arrow) {
        Integer height = sCollapsedViews.remove(view);
        // If a view was collapsed at 240 and sExpandedHeight is 400, it reopens to 240. A view
        // never collapsed uses the shared 400.
        int targetHeight = height != null ? height : sExpandedHeight;
        view.clearAnimation();
        // Set to the collapsed height before it becomes visible, so the first frame does not show
        // it at full size.
        view.getLayoutParams().height = sCollapsedHeight;
        view.setVisibility(View.VISIBLE);
        view.startAnimation(new HeightAnimation(view, sCollapsedHeight, targetHeight, true));
        if (arrow != null) {
            arrow.animate().rotation(180).setDuration(DURATION);
        }
    }

    /**
     * Shrinks the view from its current to the collapsed height, then hides it.
     */
    public static void collapse(final View view, ImageView arrow) {
        int currentHeight = view.getHeight();
        sCollapsedViews.put(view, currentHeight);
        view.clearAnimation();
        view.startAnimation(new HeightAnimation(view, currentHeight, sCollapsedHeight, false));
        if (arrow != null) {
            arrow.animate().rotation(0).setDuration(DURATION);
        }
    }

    private static class HeightAnimation extends Animation implements Animation.AnimationListener {
        private final View mView;
        private final int mFrom;
        private final int mTo;
        private final boolean mExpand;

        HeightAnimation(View view, int from, int to, boolean expand) {
            mView = view;
            mFrom = from;
            mTo = to;
            mExpand = expand;
            setDuration(DURATION);
            setAnimationListener(this);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // With from 100 and to 400, an interpolated time of 0.5 gives 100 + 150 = 250.
            mView.getLayoutParams().height = mFrom + (int) ((mTo - mFrom) * interpolatedTime);
            mView.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the framework that this animation changes the view's bounds.
            return true;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // An animation replaced by a newer one leaves the view to that one. At the end the view
            // wraps its content again, so later content changes resize it.
            if (mView.getAnimation() != null && mView.getAnimation() != animation) {
                return;
            }
            // Only a collapse hides the view; an expand just releases its fixed height.
            if (!mExpand) {
                mView.setVisibility(View.GONE);
            }
            mView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mView.requestLayout();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
