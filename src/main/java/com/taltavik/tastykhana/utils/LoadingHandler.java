/*
 * Tracks overlapping loading requests and which message to show. Each showLoading increments a
 * counter and queues its message, and each hideLoading decrements the counter and removes a
 * message. Forced messages go to the front of the list, and the first forced message takes over
 * the current one. When the counter reaches zero, all state resets.
 */
package com.taltavik.tastykhana.utils;

import com.taltavik.tastykhana.custom.fragments.Listeners;

import java.util.ArrayList;

public class LoadingHandler implements Listeners.FPLoadingListener {
    /**
     * Message ids in display priority order, with forced ones first. -1 means no current message.
     */
    private ArrayList<Integer> mLoadingMessages = new ArrayList<Integer>();
    private int mCurrentLoadingMessage = -1;
    private int mForcedLoadingCount;
    private int mCurrentLoadingCount;

    @Override
    public void showLoading(boolean overwriteDisabled, int loadingMessage) {
        // There is data to be loaded
        mCurrentLoadingCount++;

        // Added the loading message
        if (overwriteDisabled) {
            mForcedLoadingCount++;
            mLoadingMessages.add(0, loadingMessage);
        } else {
            mLoadingMessages.add(loadingMessage);
        }

        // If no message is shown yet, or forced loading was added while no forced
        // loading was in place, show this message
        if (mCurrentLoadingMessage < 0 || (overwriteDisabled && mForcedLoadingCount == 1)) {
            mCurrentLoadingMessage = loadingMessage;
        }

    }

    @Override
    public void hideLoading(boolean overwriteDisabled, int loadingMessage) {
        if (mCurrentLoadingCount > 0) {
            mCurrentLoadingCount--;
        }

        int pos = -1;
        if (overwriteDisabled) {
            // The cast makes remove match by value, not by index, dropping the first equal entry.
            mLoadingMessages.remove((Integer) loadingMessage);
            if (mForcedLoadingCount > 0) {
                mForcedLoadingCount--;
            }

        } else if ((pos = mLoadingMessages.lastIndexOf(loadingMessage)) >= 0) {
            // Non-forced hides remove the last matching occurrence.
            mLoadingMessages.remove(pos);

        }

        if (mCurrentLoadingCount <= 0) {
            mCurrentLoadingMessage = -1;
            mLoadingMessages.clear();
            mForcedLoadingCount = 0;
        } else if (mCurrentLoadingMessage == loadingMessage && mLoadingMessages.size() > 0) {
            // For example, show(false, 5) then show(true, 7) gives [7, 5] with 7 current.
            // hide(true, 7) then leaves [5], and 5 becomes current.
            mCurrentLoadingMessage = mLoadingMessages.get(0);
        }
    }

    public int getLoadingMessageForPosition(int pos) {
        int loadingMessage = -1;
        if (pos < mLoadingMessages.size()) {
            loadingMessage = mLoadingMessages.get(pos);
        }
        return loadingMessage;
    }

    public int getCurrentLoadingMessage() {
        return mCurrentLoadingMessage;
    }

    public int getCurrentLoadingCount() {
        return mCurrentLoadingCount;
    }

    public int getForcedLoadingCount() {
        return mForcedLoadingCount;
    }

}
