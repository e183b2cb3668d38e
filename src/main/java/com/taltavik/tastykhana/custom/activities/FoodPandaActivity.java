/*
 * Wraps each screen's layout in a shared frame that holds a toolbar, a blocking loading overlay
 * and a content area. It keeps the loading views in step with the counts of a LoadingHandler.
 * Fragment work goes through SafeTransaction: while mIsStopped is set, commits and dialog shows
 * are queued, and onPostResume replays them in their original order. A static counter tracks the
 * live activities of the current Application. Every pause reports to Adjust and stores the
 * configuration.
 */
package com.taltavik.tastykhana.custom.activities;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.ActionBarBackground;
import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.custom.fragments.Listeners;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.FragmentData;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.LoadingHandler;
import com.taltavik.tastykhana.utils.TranslationUtils;

import java.util.ArrayList;

/**
 * Base of every activity. It puts the screen layout under a toolbar set as the support action bar
 * (the layout's own Toolbar, or else the frame's one), shows the loading of its requests (a
 * blocking overlay with the message for forced loading, the toolbar progress otherwise), takes
 * the titles of its fragments, and holds fragment transactions and dialog shows while it is
 * stopped, replaying them once it is resumed.
 */
public class FoodPandaActivity extends ActionBarActivity implements Listeners.FPLoadingListener,
        ActionBarFragment.ActionBarFragmentListener {

    /**
     * These operation codes are stored in FragmentData.operation. Code 0 is used only by queued
     * dialogs, which never pass through the switch in commit.
     */
    private static final int ADD = 1;
    private static final int REPLACE = 2;
    private static final int ATTACH = 3;
    private static final int DETACH = 4;
    private static final int REMOVE = 5;
    private static final int ADD_TO_BACKSTACK = 6;

    /** Live activities of the application below. */
    private static int sActivitiesCreated;
    /**
     * Compared with getApplication() in onCreate. A different instance restarts the count at 0.
     */
    private static Application sCountingApplication;

    /**
     * The current loading status.
     */
    protected LoadingHandler mLoadingHandler = new LoadingHandler();

    /** Shown while any loading runs; a subclass may set its own in setupCustomViewInToolbar. */
    protected View mLoadingView;
    /** When set by a subclass, the titles go into these views instead of the action bar. */
    protected FoodPandaTextView mTitleTextView;
    /**
     * When null, the subtitle goes to the action bar. When set, an empty subtitle hides this view.
     */
    protected FoodPandaTextView mSubTitleTextView;

    /**
     * Either the first Toolbar in the screen layout or the frame's baseToolbar. It stays null when
     * hasActionBar is false.
     */
    private Toolbar mToolbar;
    /**
     * Views of base_activity_frame, found in setContentView. They are null until it runs, which
     * updateLoadingViews checks.
     */
    private View mLoadingOverlay;
    private TextView mLoadingText;

    /** True from onStop or onSaveInstanceState until onPostResume; transactions wait meanwhile. */
    private boolean mIsStopped;
    /** Queued transactions, each one closed by a null entry. */
    private final ArrayList<FragmentData> mTransactions = new ArrayList<FragmentData>();
    /**
     * Dialogs to show on resume, in order. Only the fragment and the tag of each entry are used.
     */
    private final ArrayList<FragmentData> mDialogsQueue = new ArrayList<FragmentData>();

    /**
     * Records operations in order and applies them in one FragmentTransaction on commit(), or
     * queues them while the activity is stopped.
     */
    public class SafeTransaction {

        /**
         * The operations of one transaction. handleTransactions fills this list directly when it
         * replays queued commits.
         */
        private final ArrayList<FragmentData> mDatas = new ArrayList<FragmentData>();

        public SafeTransaction add(int contentFrame, Fragment fragment, String tag) {
            mDatas.add(new FragmentData(fragment, tag, contentFrame, ADD));
            return this;
        }

        public SafeTransaction replace(int contentFrame, Fragment fragment, String tag) {
            mDatas.add(new FragmentData(fragment, tag, contentFrame, REPLACE));
            return this;
        }

        public SafeTransaction attach(Fragment fragment) {
            mDatas.add(new FragmentData(fragment, null, 0, ATTACH));
            return this;
        }

        public SafeTransaction detach(Fragment fragment) {
            mDatas.add(new FragmentData(fragment, null, 0, DETACH));
            return this;
        }

        public SafeTransaction remove(Fragment fragment) {
            mDatas.add(new FragmentData(fragment, null, 0, REMOVE));
            return this;
        }

        public SafeTransaction addToBackStack(String name) {
            mDatas.add(new FragmentData(null, name, 0, ADD_TO_BACKSTACK));
            return this;
        }

        public void commit() {
            // While stopped, the operations are queued followed by a null terminator, so the
            // replay can rebuild this same transaction boundary.
            if (mIsStopped) {
                mTransactions.addAll(mDatas);
                mTransactions.add(null);
            } else {
                // The FragmentTransaction is built only at commit, so the recorded operations run
                // against the fragment manager's state at that moment.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                for (FragmentData data : mDatas) {
                    switch (data.operation) {
                        case ADD:
                            transaction.add(data.contentFrame, data.fragment, data.tag);
                            break;
                        case REPLACE:
                            transaction.replace(data.contentFrame, data.fragment, data.tag);
                            break;
                        case ATTACH:
                            transaction.attach(data.fragment);
                            break;
                        case DETACH:
                            transaction.detach(data.fragment);
                            break;
                        case REMOVE:
                            transaction.remove(data.fragment);
                            break;
                        case ADD_TO_BACKSTACK:
                            // For this operation the tag field carries the back-stack name.
                            transaction.addToBackStack(data.tag);
                            break;
                        default:
                            break;
                    }
                }
                // This is a plain commit. It relies on the mIsStopped check above to keep it from
                // running after the state has been saved.
                transaction.commit();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar always comes from a Toolbar of setContentView, never from the window
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature request comes before super.onCreate and before any content is set,
        // which the request requires.
        super.onCreate(savedInstanceState);
        if (sCountingApplication != getApplication()) {
            sCountingApplication = getApplication();
            sActivitiesCreated = 0;
        }
        // Balanced by the decrement in onDestroy.
        sActivitiesCreated++;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every layout is wrapped: the frame goes in first, and the screen's layout is inflated
        // into its baseContent group.
        super.setContentView(R.layout.base_activity_frame);
        ViewGroup content = (ViewGroup) findViewById(R.id.baseContent);
        getLayoutInflater().inflate(layoutResID, content, true);
        mLoadingOverlay = findViewById(R.id.baseLoadingOverlay);
        mLoadingText = (TextView) findViewById(R.id.baseLoadingText);
        if (hasActionBar()) {
            // The first Toolbar found in a depth-first search of the screen's own views is used.
            // The frame's toolbar is made visible only when none is found.
            mToolbar = findToolbar(content);
            if (mToolbar == null) {
                mToolbar = (Toolbar) findViewById(R.id.baseToolbar);
                mToolbar.setVisibility(View.VISIBLE);
            }
            setSupportActionBar(mToolbar);
            // A small spinner is added at the end of the toolbar and starts hidden. If a subclass
            // replaces mLoadingView in setupCustomViewInToolbar, this spinner is never shown.
            ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
            progress.setVisibility(View.GONE);
            mToolbar.addView(progress, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
            mLoadingView = progress;
            setupCustomViewInToolbar(mToolbar);
            // A subclass that set mTitleTextView in setupCustomViewInToolbar has the action bar's
            // own title turned off, so the title is not drawn twice.
            if (mTitleTextView != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
        // Applies any loading state recorded before these views existed, such as a forced loading
        // started earlier in onCreate.
        updateLoadingViews();
    }

    private static Toolbar findToolbar(View view) {
        // Depth-first, with children in order. The view itself counts, so a layout whose root is a
        // Toolbar returns that root.
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }

    /**
     * @return false for a screen without action bar; its setContentView sets up no toolbar
     */
    protected boolean hasActionBar() {
        return true;
    }

    /**
     * Called from setContentView once the toolbar is the support action bar, for screens that put
     * their own views in it.
     */
    protected void setupCustomViewInToolbar(Toolbar toolbar) {
    }

    protected Toolbar getActionBarToolbar() {
        return mToolbar;
    }

    /**
     * @return the number of live activities, this one included
     */
    protected int getActivitiesCreated() {
        // Counts every activity created and not yet destroyed, visible or not; 1 means this is the
        // only one.
        return sActivitiesCreated;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Adjust.onResume(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Replays the queue at post-resume, after the fragments are resumed, so queued commits and
        // dialogs run against a resumed fragment manager.
        handleTransactions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
        // Keeps the choices made on this screen (city, area, language) for the next start
        ConfigurationStore.saveConfiguration();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Commits after this point would throw, so they are queued from now on
        mIsStopped = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also set here, because onSaveInstanceState is not called on every stop.
        mIsStopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the increment in onCreate.
        sActivitiesCreated--;
    }

    /**
     * Replays the queued transactions, one FragmentTransaction per commit, then the queued
     * dialogs.
     */
    private void handleTransactions() {
        // Cleared first so the replayed commits below apply at once instead of being queued again.
        mIsStopped = false;
        SafeTransaction transaction = null;
        for (FragmentData data : mTransactions) {
            // A null closes one queued commit, and the entries before it become one
            // FragmentTransaction. For example, [replace, addToBackStack, null, remove, null]
            // replays as two commits.
            if (data == null) {
                if (transaction != null) {
                    transaction.commit();
                    transaction = null;
                }
            } else {
                if (transaction == null) {
                    transaction = new SafeTransaction();
                }
                transaction.mDatas.add(data);
            }
        }
        // Nothing in the loop above adds to mTransactions, since mIsStopped is already false, so
        // clearing after the loop loses nothing.
        mTransactions.clear();

        // Every entry here was put in by showDialogFragment, so the cast to DialogFragment holds.
        for (FragmentData data : mDialogsQueue) {
            ((DialogFragment) data.fragment).show(getSupportFragmentManager(), data.tag);
        }
        mDialogsQueue.clear();
    }

    /**
     * Replaces the content of the container with the fragment.
     */
    public void showFragment(Fragment fragment, String tag, boolean addToBackStack, int containerId) {
        SafeTransaction transaction = new SafeTransaction().replace(containerId, fragment, tag);
        if (addToBackStack) {
            // Adds an unnamed back-stack entry, so Back undoes the replace.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Shows the dialog now, or once the activity is resumed again.
     */
    public void showDialogFragment(DialogFragment dialogFragment, String tag) {
        if (mIsStopped) {
            // Operation and content frame are 0 because only the fragment and the tag are read
            // when the dialog is replayed.
            mDialogsQueue.add(new FragmentData(dialogFragment, tag, 0, 0));
        } else {
            dialogFragment.show(getSupportFragmentManager(), tag);
        }
    }

    @Override
    public void showLoading(boolean mustBlockScreen, int messageId) {
        // The handler keeps the counts. The views are then set from its totals, not from this one
        // call.
        mLoadingHandler.showLoading(mustBlockScreen, messageId);
        updateLoadingViews();
    }

    @Override
    public void hideLoading(boolean mustBlockScreen, int messageId) {
        mLoadingHandler.hideLoading(mustBlockScreen, messageId);
        updateLoadingViews();
    }

    private void updateLoadingViews() {
        if (mLoadingOverlay != null) {
            // Any forced loading shows the blocking overlay. Its text is the handler's current
            // message, or the generic loading text when that message is 0 or below.
            boolean blockScreen = mLoadingHandler.getForcedLoadingCount() > 0;
            mLoadingOverlay.setVisibility(blockScreen ? View.VISIBLE : View.GONE);
            if (blockScreen) {
                int message = mLoadingHandler.getCurrentLoadingMessage();
                TranslationUtils.getInstance().loadString(this, mLoadingText, null,
                        message > 0 ? message : R.string.NEXTGEN_LOADING);
            }
        }
        if (mLoadingView != null) {
            // The toolbar spinner shows while the handler reports any current loading.
            mLoadingView.setVisibility(mLoadingHandler.getCurrentLoadingCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the titles; a null title keeps the current one and a null background keeps the
     * colours.
     */
    @Override
    public void updateActionBarTitle(String title, String subTitle, ActionBarBackground actionBarBg) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBarBg != null) {
            if (actionBar != null) {
                // Colours change only when a background is given. The status bar colour can be set
                // only from Lollipop on, so older versions keep theirs.
                actionBar.setBackgroundDrawable(actionBarBg.getActionBarBkg(this));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(actionBarBg.getStatusBarColor(this));
            }
        }
        if (title != null) {
            updateTitle(title);
        }
        // With custom title views, a null or empty subtitle hides the subtitle view. Otherwise the
        // action bar subtitle is set, and a null value clears it rather than keeping the old one.
        if (mSubTitleTextView != null) {
            mSubTitleTextView.setText(subTitle);
            mSubTitleTextView.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
        } else if (actionBar != null) {
            actionBar.setSubtitle(subTitle);
        }
    }

    protected void updateTitle(String title) {
        // The custom title view is used first and the action bar otherwise. With neither, the
        // title is dropped.
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }
}
