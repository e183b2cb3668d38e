/*
 * Keeps the host activity's action bar and window background in step with the fragment being
 * shown. Subclasses supply a title, an optional subtitle and an ActionBarBackground. On each start
 * these go either to an activity that implements ActionBarFragmentListener or, if there is none,
 * straight onto the support action bar and status bar. A custom decor-view background set through
 * setCustomActivityBackgroundResource is applied on start, and the background captured in
 * onActivityCreated is put back on stop. mIsProtected is true while updateActionBarTitle runs, and
 * the translation callback checks it before writing a title.
 */
package com.taltavik.tastykhana.custom.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.ActionBarBackground;
import com.taltavik.tastykhana.utils.TranslationUtils;

public abstract class ActionBarFragment extends FoodpandaFragment {

    /**
     * Set only when the host activity implements ActionBarFragmentListener. It is null otherwise
     * and after onDetach, and then updateActionBarTitle writes to the action bar itself.
     */
    private ActionBarFragmentListener mListener;
    /**
     * The decor-view background as it was when the activity was created. onStop uses it to undo a
     * custom background, and onDestroy clears it.
     */
    private Drawable mActivityNormalBkg;

    /**
     * Drawable resource id for the decor view. Zero, the default, or a negative value means no
     * custom background, because onStart and onStop both test for > 0.
     */
    private int mCustomActivityBkg;
    /**
     * True only while updateActionBarTitle runs; mTitleListener reads it.
     */
    private boolean mIsProtected = false;

    public abstract String getTitle(Context context);

    /**
     * Default colours for every subclass that doesn't override this. If no listener is attached, a
     * null return skips the action bar and status bar background update.
     */
    public ActionBarBackground getActionBarBkg() {
        return new ActionBarBackground(-1, R.color.action_bar_bkg, R.color.action_bar_pressed);
    }

    public String getSubtitle(Context context) {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Captured once the activity window exists; onStop can only restore a background that was
        // captured here.
        mActivityNormalBkg = getActivity().getWindow().getDecorView().getBackground();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mActivityNormalBkg = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Hosts that don't implement the listener are allowed; the fragment then drives the action
        // bar directly.
        if (activity instanceof ActionBarFragmentListener) {
            mListener = (ActionBarFragmentListener) activity;
        }
    }

    public boolean handleHomeLocally() {
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so title, subtitle and colours are reapplied each time the fragment
        // comes back into view.
        updateActionBarTitle();

        // A resource id of zero leaves the current decor background untouched.
        if (mCustomActivityBkg > 0 && getActivity() != null
                && getActivity().getWindow() != null) {
            getActivity().getWindow().getDecorView().setBackgroundResource(mCustomActivityBkg);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onStop() {
        super.onStop();

        // Restores only when a custom background was applied and an original was captured.
        // setBackgroundDrawable is used below API 16 because setBackground only exists from there.
        if (mActivityNormalBkg != null && mCustomActivityBkg > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getActivity().getWindow().getDecorView()
                        .setBackgroundDrawable(mActivityNormalBkg);
            } else {
                getActivity().getWindow().getDecorView()
                        .setBackground(mActivityNormalBkg);
            }
        }
    }

    /**
     * Fixes the titles in the action bar.
     */
    @SuppressLint("NewApi")
    protected void updateActionBarTitle() {
        mIsProtected = true;

        // The cast requires the host to be an ActionBarActivity; any other host throws
        // ClassCastException.
        ActionBarActivity act = (ActionBarActivity) getActivity();

        ActionBarBackground actionBarBg = getActionBarBkg();
        String subtitle = getSubtitle(act);
        String title = getTitle(act);

        // update action bar title
        if (mListener != null) {
            // The listener receives the values as they are, including a null subtitle or a null
            // background.
            mListener.updateActionBarTitle(title, subtitle, actionBarBg);
        } else {
            ActionBar actionBar = act.getSupportActionBar();
            if (actionBarBg != null) {
                // update the action bar background & status bar background
                actionBar.setBackgroundDrawable(actionBarBg.getActionBarBkg(act));
                // setStatusBarColor only exists from API 21, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().getWindow().setStatusBarColor(actionBarBg.getStatusBarColor(act));
                }
            }

            // update the action bar title
            if (title != null) {
                // A null title leaves the current one in place. An empty title is applied by first
                // setting a throwaway non-empty text and then the empty string.
                if (TextUtils.isEmpty(title)) {
                    actionBar.setTitle("just because of the bug");
                    actionBar.setTitle("");
                } else {
                    actionBar.setTitle(title);
                }
            }

            // update the action bar subtitle
            actionBar.setSubtitle(subtitle);
        }

        mIsProtected = false;
    }

    /**
     * Implemented by host activities that show the title themselves. The translation callback
     * calls it with a null background.
     */
    public interface ActionBarFragmentListener {
        void updateActionBarTitle(String title, String subtitle, ActionBarBackground actionBarBg);
    }

    /**
     * Only read in onStart and onStop, so the new value takes effect at the next start.
     */
    protected void setCustomActivityBackgroundResource(int resource) {
        mCustomActivityBkg = resource;
    }

    /** sets the translated title, unless a title update is in progress **/
    protected TranslationUtils.TranslationListener mTitleListener = new TranslationUtils.TranslationListener() {

        @Override
        public void onStringTranslated(String str) {
            // isAdded and isVisible make it drop translations that arrive after the fragment was
            // removed or hidden.
            if (isAdded() && isVisible() && !mIsProtected) {
                if (mListener == null) {
                    ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
                    actionBar.setTitle(str);
                } else {
                    // Re-reads the subtitle from the subclass and passes a null background,
                    // because only the title changed.
                    mListener.updateActionBarTitle(str, getSubtitle(getActivity()), null);
                }
            }
        }
    };
}
