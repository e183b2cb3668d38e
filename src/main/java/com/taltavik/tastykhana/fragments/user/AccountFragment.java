/*
 * Hosts one child fragment in the fragment container and swaps it between the logged-in account
 * screen and the login-or-register prompt, depending on ConfigurationStore.isUserLoggedIn(). The
 * choice is made on first creation. It is checked again on every onStart, on each
 * AuthenticationEvent from the default EventBus, and after a successful activity result.
 * mCurrentFragment records the child this instance last added. When it is null, the child
 * currently in the container is looked up instead. The screen title is taken from whichever child
 * sits in the container.
 */
package com.taltavik.tastykhana.fragments.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.AuthenticationEvent;
import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.custom.fragments.HomePageFragment;
import com.taltavik.tastykhana.utils.ConfigurationStore;

import de.greenrobot.event.EventBus;

public class AccountFragment extends HomePageFragment {

    /**
     * Child most recently added here; stays null after recreation from saved state until a swap
     * happens, because onCreate only adds a child on a fresh start.
     */
    private Fragment mCurrentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the child fragment manager restores its own children, so adding here again
        // would put a second child into the container.
        if (savedInstanceState == null) {
            if (ConfigurationStore.isUserLoggedIn()) {
                mCurrentFragment = new AccountLoggedInFragment();
                addInnerFragment(R.id.fragmentContainer, mCurrentFragment, false);
            } else {
                mCurrentFragment = AccountNotLoggedInFacebookFragment.getInstance("sidebar", null, false, false);
                addInnerFragment(R.id.fragmentContainer, mCurrentFragment, false);
            }
        }

        // The guard avoids registering the same instance twice; registration lasts until
        // onDestroy, so events are received even while the fragment is stopped.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * EventBus delivers each posted AuthenticationEvent here by the onEvent method name.
     */
    public void onEvent(AuthenticationEvent event) {
        updateCurrentFragment();
    }

    /**
     * Swaps only when the shown child disagrees with the login state. For example, logged in with
     * the prompt showing adds a new AccountLoggedInFragment, while logged in with
     * AccountLoggedInFragment showing does nothing; children of any other type are left alone.
     */
    public void updateCurrentFragment() {
        if (getChildFragmentManager() != null) {
            Fragment fr = mCurrentFragment;
            if (fr == null) {
                // Fallback after recreation, where mCurrentFragment was not restored.
                fr = getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
            }

            if (ConfigurationStore.isUserLoggedIn()) {
                if (fr instanceof AccountNotLoggedInFacebookFragment) {
                    mCurrentFragment = new AccountLoggedInFragment();
                    addInnerFragment(R.id.fragmentContainer, mCurrentFragment, false);
                }
            } else {
                if (fr instanceof AccountLoggedInFragment) {
                    mCurrentFragment = AccountNotLoggedInFacebookFragment.getInstance("sidebar", null, false, false);
                    addInnerFragment(R.id.fragmentContainer, mCurrentFragment, false);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        updateCurrentFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike updateCurrentFragment, this adds a new logged-in child without checking which
        // child is current.
        if (resultCode == Activity.RESULT_OK && ConfigurationStore.isUserLoggedIn()) {
            mCurrentFragment = new AccountLoggedInFragment();
            addInnerFragment(R.id.fragmentContainer, mCurrentFragment, false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getScreenName() {
        return "Account Screen";
    }

    @Override
    public String getTitle(Context context) {
        String title = null;
        // Yields null when the container is empty or its child is not an ActionBarFragment.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment instanceof ActionBarFragment) {
            title = ((ActionBarFragment) fragment).getTitle(context);
        }
        return title;
    }
}
