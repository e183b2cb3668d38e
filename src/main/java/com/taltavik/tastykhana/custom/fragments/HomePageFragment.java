/*
 * Base for home-screen fragments: between attach and detach it keeps the hosting activity as a
 * listener if it implements HomeActivityActions, and on each start tells it whether to enable the
 * filter drawer before asking it to rebuild the options menu.
 */
package com.taltavik.tastykhana.custom.fragments;

import android.app.Activity;
import android.os.Bundle;

public abstract class HomePageFragment extends ActionBarFragment
{
	protected HomeActivityActions mHomeListener;

	public interface HomeActivityActions extends Listeners.FPLoadingListener
	{
		public void toggleFilterState();

		public void showRestaurantsList();

		public boolean isFilterDrawerOpened();

		public boolean isNavigationDrawerOpened();

		public void setFilterDrawerEnabled(boolean enabled);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The listener stays null for other activities, so every use must check it first.
		if (activity instanceof HomeActivityActions)
		{
			mHomeListener = (HomeActivityActions) activity;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mHomeListener = null;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if (mHomeListener != null)
		{
			mHomeListener.setFilterDrawerEnabled(isFilterDrawerEnabled());
		}
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Subclasses return true to enable the filter drawer when they start.
	 */
	public boolean isFilterDrawerEnabled()
	{
		return false;
	}

	public void onArgumentsChanged(Bundle newArguments)
	{
	}
}
