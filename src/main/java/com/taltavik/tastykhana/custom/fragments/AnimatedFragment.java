/*
 * Lets a subclass replace the enter and exit animations with animation resources set through
 * setCustomAnimation. onCreateAnimation loads the matching resource and attaches a listener. Each
 * id is reset to zero when its animation ends, so a custom animation plays once and later
 * transitions fall back to the default. Subclasses can override onEnterAnimationEnded to react
 * when the custom enter animation finishes.
 */
package com.taltavik.tastykhana.custom.fragments;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

public abstract class AnimatedFragment extends ActionBarFragment {

    private int mEnterAnimationId;
    private int mExitAnimationId;


    private AnimationListener mEnterAnimationListener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // Do nothing
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Clearing the id means any later enter, such as coming back from the back stack, uses
            // the default animation.
            mEnterAnimationId = 0;
            onEnterAnimationEnded();
        }
    };

    private AnimationListener mExitAnimationListener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // Do nothing
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mExitAnimationId = 0;
        }
    };

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = null;
        if (enter) {
            // Zero means no custom animation, so the superclass result, which may be null, is
            // returned.
            if (getEnterAnimationId() == 0) {
                anim = super.onCreateAnimation(transit, enter, nextAnim);
            } else {
                anim = AnimationUtils.loadAnimation(getActivity(), getEnterAnimationId());
                anim.setAnimationListener(mEnterAnimationListener);
            }
        } else {
            if (getExitAnimationId() == 0) {
                anim = super.onCreateAnimation(transit, enter, nextAnim);
            } else {
                anim = AnimationUtils.loadAnimation(getActivity(), getExitAnimationId());
                anim.setAnimationListener(mExitAnimationListener);
            }
        }
        return anim;
    }

    protected void onEnterAnimationEnded() {
        // Do nothing
    }

    /**
     * Call before the transaction that shows or removes the fragment. Either id may be zero to
     * keep the default for that direction.
     */
    public void setCustomAnimation(int enterAnimationId, int exitAnimationId) {
        mEnterAnimationId = enterAnimationId;
        mExitAnimationId = exitAnimationId;
    }

    /**
     * If a subclass overrides this, that changes which resource onCreateAnimation loads, but
     * onAnimationEnd still only clears the stored field.
     */
    protected int getEnterAnimationId() {
        return mEnterAnimationId;
    }

    protected int getExitAnimationId() {
        return mExitAnimationId;
    }
}
