/*
 * Base dialog fragment that adds deferrable fragment transactions, creation and dismissal
 * callbacks, screen tracking and network requests scoped by tag. SafeTransaction records its
 * operations as FragmentData. If it is committed while mIsStopped is true, the operations go into
 * mTransactions followed by a null end marker, and onResume replays each group on the parent or
 * child manager. A parent fragment or activity that implements FPDialogInterface is told when the
 * dialog is created and when it is dismissed. Requests started through startLocalRequest get a tag
 * that contains the class name, and cancelLocalRequests uses it to cancel them on detach.
 */
package com.taltavik.tastykhana.custom.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.data.models.FragmentData;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.utils.Utils;

import java.util.ArrayList;

/**
 * Implements the New Relic TraceFieldInterface; _nr_setTrace discards the trace it is given.
 */
@Instrumented
public class FPDialogFragment extends DialogFragment implements TraceFieldInterface {
    @Override
    public void _nr_setTrace(Trace trace) {
    }

    private FPDialogInterface mListener;
    /**
     * Set in onSaveInstanceState and cleared on resume. While it is true, SafeTransaction.commit
     * queues operations instead of committing, since FragmentManager throws IllegalStateException
     * on a commit after state is saved.
     */
    private boolean mIsStopped = false;
    /**
     * Pending operations in order, with each transaction's entries followed by a null separator.
     */
    private ArrayList<FragmentData> mTransactions = new ArrayList<>();

    /**
     * Optional dialog that onCreateDialog returns instead of building the default one.
     */
    private Dialog mDialog = null;

    /**
     * Builder that mirrors FragmentTransaction but can be deferred. The codes below are stored in
     * FragmentData.operation and translated back in commit.
     */
    public class SafeTransaction {
        private static final int ADD = 1;
        private static final int REPLACE = 2;
        private static final int ATTACH = 3;
        private static final int DETACH = 4;
        private static final int REMOVE = 5;
        private static final int ADD_TO_BACKSTACK = 6;

        private ArrayList<FragmentData> mDatas = new ArrayList<>();
        private final FragmentManager mFragmentManager;

        public SafeTransaction(FragmentManager manager) {
            mFragmentManager = manager;
        }

        public SafeTransaction add(int frameId, Fragment fragment, String tag) {
            // The last flag records whether this builder targets the child manager, so a replay
            // after resume uses the same manager.
            mDatas.add(new FragmentData(fragment, tag, frameId, ADD, mFragmentManager == getChildFragmentManager()));
            return this;
        }

        public SafeTransaction replace(int frameId, Fragment fragment) {
            return replace(frameId, fragment, null);
        }

        public SafeTransaction replace(int frameId, Fragment fragment, String tag) {
            mDatas.add(new FragmentData(fragment, tag, frameId, REPLACE, mFragmentManager == getChildFragmentManager()));
            return this;
        }

        public SafeTransaction attach(Fragment fragment) {
            mDatas.add(new FragmentData(fragment, null, 0, ATTACH, mFragmentManager == getChildFragmentManager()));
            return this;
        }

        public SafeTransaction detach(Fragment fragment) {
            mDatas.add(new FragmentData(fragment, null, 0, DETACH, mFragmentManager == getChildFragmentManager()));
            return this;
        }

        public SafeTransaction remove(Fragment fragment) {
            mDatas.add(new FragmentData(fragment, null, 0, REMOVE, mFragmentManager == getChildFragmentManager()));
            return this;
        }

        public SafeTransaction addToBackStack(String tag) {
            // Stored as an entry with a null fragment; commit turns it into addToBackStack with
            // the same tag.
            mDatas.add(new FragmentData(null, tag, 0, ADD_TO_BACKSTACK, mFragmentManager == getChildFragmentManager()));
            return this;
        }

        /**
         * Example: add(a) then addToBackStack(t) while stopped leaves [ADD a, ADD_TO_BACKSTACK t,
         * null] in mTransactions. The null keeps this group separate from the next queued one.
         */
        public void commit() {
            if(mIsStopped) {
                // queued until the fragment is resumed; null marks the end of this transaction
                mTransactions.addAll(mDatas);
                mTransactions.add(null);
            } else if(mFragmentManager != null) {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                for(FragmentData data : mDatas) {
                    Fragment fragment = data.fragment;
                    // An entry with no fragment object but a class name is built here with
                    // Fragment.instantiate, using data.params as its arguments.
                    if(fragment == null && data.fragmentName != null) {
                        fragment = Fragment.instantiate(getActivity(), data.fragmentName, data.params);
                    }
                    switch (data.operation) {
                        case ADD:
                            transaction.add(data.contentFrame, fragment, data.tag);
                            break;
                        case REPLACE:
                            transaction.replace(data.contentFrame, fragment, data.tag);
                            break;
                        case ATTACH:
                            transaction.attach(fragment);
                            break;
                        case DETACH:
                            transaction.detach(fragment);
                            break;
                        case REMOVE:
                            transaction.remove(fragment);
                            break;
                        case ADD_TO_BACKSTACK:
                            transaction.addToBackStack(data.tag);
                            break;
                    }
                }
                // Uses plain commit because this branch only runs while mIsStopped is false.
                transaction.commit();
            }
        }
    }

    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The parent fragment takes precedence over the activity. If neither implements the
        // interface, mListener keeps its earlier value, which starts as null.
        if (getParentFragment() instanceof FPDialogInterface) {
            mListener = (FPDialogInterface) getParentFragment();
        } else if (activity instanceof FPDialogInterface) {
            mListener = (FPDialogInterface) activity;
        }
    }

    @Override
    public void onStart() {
        // NewRelic
        ApplicationStateMonitor.getInstance().activityStarted();

        super.onStart();

        // A null screen name from a subclass skips both screen tracking and the screen_key
        // parameter.
        if (getScreenName() != null) {
            TrackingMaster.trackScreen(getScreenName());
            TrackingMaster.addTrackingParam("screen_key", getScreenName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener runs before the dialog is chosen, so a setDialog call made from it still
        // affects the line below.
        if (mListener != null) {
            mListener.onDialogCreated(this);
        }

        // A dialog given through setDialog takes precedence over the default one.
        return (mDialog != null) ? mDialog : super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mListener != null) {
            mListener.onDialogDismissed(this);
        }
    }

    protected void replaceFragment(int layoutId, Fragment fragment, boolean addToBackStack) {
        replaceFragment(layoutId, fragment, null, addToBackStack);
    }

    /**
     * Uses the manager this dialog belongs to and bypasses the SafeTransaction queue.
     * commitAllowingStateLoss lets it run after state is saved, but the change can then be lost on
     * restore.
     */
    protected void replaceFragment(int layoutId, Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction tr = getFragmentManager().beginTransaction();
        tr.replace(layoutId, fragment, tag);

        if (addToBackStack) {
            tr.addToBackStack(null);
        }

        tr.commitAllowingStateLoss();
    }

    protected void addInnerFragment(int layoutId, Fragment fragment, boolean addToBackStack) {
        addInnerFragment(layoutId, fragment, addToBackStack, null);
    }

    /**
     * Same as replaceFragment but on the child manager; a null tag uses the replace overload that
     * takes no tag.
     */
    protected void addInnerFragment(int layoutId, Fragment fragment, boolean addToBackStack,
                                    String tag) {
        FragmentTransaction tr = getChildFragmentManager().beginTransaction();

        if (tag != null) {
            tr.replace(layoutId, fragment, tag);
        } else {
            tr.replace(layoutId, fragment);
        }
        if (addToBackStack) {
            tr.addToBackStack(null);
        }
        tr.commitAllowingStateLoss();
    }

    protected String getScreenName() {
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until onResume, SafeTransaction commits are queued.
        mIsStopped = true;
    }

    protected boolean isStopped() {
        return mIsStopped;
    }

    /**
     * A non-null entry opens a SafeTransaction if none is open, and each null commits the open
     * one. mIsStopped is cleared first, so these commits run at once instead of going back into
     * the queue.
     */
    private void handleTransactions() {
        mIsStopped = false;

        if(mTransactions.size() > 0) {
            SafeTransaction transaction = null;
            for(FragmentData data : mTransactions) {
                if (data == null) {
                    if(transaction != null) {
                        transaction.commit();
                        transaction = null;
                    }
                } else {
                    if(transaction == null) {
                        FragmentManager manager = getFragmentManager();

                        // Only the first entry of a group decides the manager; later entries join
                        // whichever transaction is open.
                        if (data.isUsingChildManager) {
                            manager = getChildFragmentManager();
                        }

                        transaction = new SafeTransaction(manager);
                    }

                    transaction.mDatas.add(data);
                }
            }

            // commit always ends a queued group with null, so this only matters if a group was
            // left without its end marker.
            if(transaction != null) {
                transaction.commit();
            }
        }

        // Safe to clear because the replayed commits above did not add to the list.
        mTransactions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsStopped = false;
        handleTransactions();
    }

    /**
     * Appends "_" plus the class name unless the tag already contains it. For example, "menu" in
     * com.x.Dlg becomes "menu_com.x.Dlg", and null becomes "_com.x.Dlg".
     */
    protected String getLocalTag(String tag) {
        if(tag == null) {
            tag = "";
        }

        if(!tag.contains(getClass().getName())) {
            tag += "_"+getClass().getName();
        }
        return tag;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels this class's tagged requests once the fragment has left its activity.
        cancelLocalRequests();
    }

    protected void startLocalRequest(JsonRequest<?> request) {
        if (request != null) {
            // Requires the request's existing tag to be a String or null; any other type throws
            // ClassCastException.
            request.setTag(getLocalTag((String) request.getTag()));
            request.start();
        }
    }

    protected void cancelLocalRequests() {
        // Matches on the class name that getLocalTag appends to each local request's tag.
        Utils.cancelAllRequestsContainingTag(getClass().getName());
    }

    /**
     * Implemented by the parent fragment or the host activity; onAttach prefers the parent.
     */
    public interface FPDialogInterface {
        void onDialogCreated(FPDialogFragment dialogFragment);

        void onDialogDismissed(FPDialogFragment dialogFragment);
    }

    @Override
    public void onStop() {
        super.onStop();

        // NewRelic
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
