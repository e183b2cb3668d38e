package com.taltavik.tastykhana.custom.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.facebook.Session;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.taltavik.tastykhana.analytics.TrackingMaster;
import com.taltavik.tastykhana.callbacks.AuthenticationEvent;
import com.taltavik.tastykhana.data.models.FragmentData;
import com.taltavik.tastykhana.data.models.NavigationActionContext;
import com.taltavik.tastykhana.data.models.checkout.ShoppingCart;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.LoadingHandler;
import com.taltavik.tastykhana.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Base fragment that holds fragment transactions and dialog shows while it is stopped and replays
 * them on the next onResume. It also forwards loading show/hide calls to the host activity and
 * tags network requests so they can be cancelled on detach.
 */
@Instrumented
public abstract class FoodpandaFragment extends Fragment implements Listeners.FPLoadingListener, TraceFieldInterface
{
	@Override
	public void _nr_setTrace(Trace trace) {
	}

	/**
	 * The current loading status.
	 */
	protected LoadingHandler mLoadingHandler = new LoadingHandler();

	/**
	 * A dialog show held until resume. It keeps a flag for the child manager rather than the
	 * manager itself, so the manager is looked up again when the show is replayed.
	 */
	private class FragmentDialogData
	{
		private final DialogFragment mDialogFragment;
		private final String mTag;
		private final boolean mIsUsingChildManager;

		public FragmentDialogData(DialogFragment dialogFragment, String tag, boolean isUsingChildManager)
		{
			super();
			this.mDialogFragment = dialogFragment;
			this.mTag = tag;
			this.mIsUsingChildManager = isUsingChildManager;
		}
	}

	/**
	 * Records operations in order instead of applying them at once. commit() applies them in one
	 * FragmentTransaction, or queues them on the outer fragment while it is stopped.
	 */
	public class SafeTransaction
	{
		private static final int ATTACH = 3;
		private static final int REPLACE = 2;
		private static final int ADD = 1;
		private static final int DETACH = 4;
		private static final int REMOVE = 5;
		private static final int ADD_TO_BACKSTACK = 6;

		/** The fragment manager. */
		private final FragmentManager mFragmentManager;

		/** The transaction actions. */
		private ArrayList<FragmentData> mDatas = new ArrayList<FragmentData>();

		/**
		 * Instantiates a new safe transaction.
		 *
		 * @param fragmentManager
		 *            the fragment manager
		 */
		public SafeTransaction(FragmentManager fragmentManager)
		{
			mFragmentManager = fragmentManager;
		}

		/**
		 * Add the fragment.
		 *
		 * @param contentFrame
		 *            the content frame
		 * @param fragment
		 *            the fragment
		 * @param tag
		 *            the tag
		 * @return the safe transaction for chaining
		 */
		public SafeTransaction add(int contentFrame, Fragment fragment, String tag)
		{
			// Each entry records whether it targets the child manager, because queued entries do
			// not keep the manager. handleTransactions rebuilds the manager from this flag.
			mDatas.add(new FragmentData(fragment, tag, contentFrame, ADD, mFragmentManager == getChildFragmentManager()));
			return this;
		}

		/**
		 * Replace the fragment with the new one with no tag.
		 *
		 * @param contentFrame
		 *            the content frame
		 * @param fragment
		 *            the fragment
		 * @return the safe transaction for chaining
		 */
		public SafeTransaction replace(int contentFrame, Fragment fragment)
		{
			return replace(contentFrame, fragment, null);
		}

		/**
		 * Replace the fragment with the new one.
		 *
		 * @param contentFrame
		 *            the content frame
		 * @param fragment
		 *            the fragment
		 * @param tag
		 *            the tag
		 * @return the safe transaction for chaining
		 */
		public SafeTransaction replace(int contentFrame, Fragment fragment, String tag)
		{
			mDatas.add(new FragmentData(fragment, tag, contentFrame, REPLACE, mFragmentManager == getChildFragmentManager()));
			return this;
		}

		/**
		 * Attach the fragment.
		 *
		 * @param fragment
		 *            the fragment
		 * @return the safe transaction for chaining
		 */
		public SafeTransaction attach(Fragment fragment)
		{
			// The content frame is not used for attach, detach or remove, so 0 is stored.
			mDatas.add(new FragmentData(fragment, null, 0, ATTACH, mFragmentManager == getChildFragmentManager()));
			return this;
		}

		/**
		 * Detach the fragment.
		 *
		 * @param fragment
		 *            the fragment
		 * @return the safe transaction for chaining
		 */
		public SafeTransaction detach(Fragment fragment)
		{
			mDatas.add(new FragmentData(fragment, null, 0, DETACH, mFragmentManager == getChildFragmentManager()));
			return this;
		}

		/**
		 * Remove the fragment.
		 *
		 * @param fragment
		 *            the fragment
		 * @return the safe transaction for chaining
		 */
		public SafeTransaction remove(Fragment fragment)
		{
			mDatas.add(new FragmentData(fragment, null, 0, REMOVE, mFragmentManager == getChildFragmentManager()));
			return this;
		}

		/**
		 * Adds the to backstack.
		 *
		 * @param tag
		 *            the tag
		 * @return the safe transaction for chaining
		 */
		public SafeTransaction addToBackStack(String tag)
		{
			// This entry has no fragment and only carries the back stack name.
			mDatas.add(new FragmentData(null, tag, 0, ADD_TO_BACKSTACK, mFragmentManager == getChildFragmentManager()));
			return this;
		}

		/**
		 * Commit the transaction.
		 */
		public void commit()
		{
			// While stopped, the entries are appended with a trailing null as a batch separator,
			// so each commit is replayed later as its own transaction.
			if (mIsStopped)
			{
				mTransactions.addAll(mDatas);
				mTransactions.add(null);
			}
			else
			{
				if (mFragmentManager != null)
				{
					FragmentTransaction transaction = mFragmentManager.beginTransaction();
					for (FragmentData data : mDatas)
					{
						Fragment fragment = data.fragment;
						// An entry may carry only a class name. The fragment is then created here
						// from the current activity and params.
						if ((fragment == null) && (data.fragmentName != null))
						{
							fragment = Fragment.instantiate(getActivity(), data.fragmentName, data.params);
						}

						switch (data.operation)
						{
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
						// Unknown operation codes are ignored.
						default:
							break;
						}
					}
					transaction.commit();
				}
			}
		}
	}

	/**
	 * The navigation context passed in the activity intent extras.
	 */
	protected NavigationActionContext mNavigationContext;

	/**
	 * The reference for the loading listener.
	 */
	protected Listeners.FPLoadingListener mLoadingListener;

	protected int mHolderViewId;

	private Fragment mFragment;
	private String mTag;
	private boolean mAddToBackStack;
	/** A value indicating whether this fragment is in stop mode. */
	private boolean mIsStopped = true;
	private ArrayList<FoodpandaFragment.FragmentDialogData> mFragmentDialogsQueue = new ArrayList<FoodpandaFragment.FragmentDialogData>();
	private ArrayList<FragmentData> mTransactions = new ArrayList<FragmentData>();

	/**
	 * Analytics specific implementation for start and stop.
	 */
	@Override
	public void onStart()
	{
		ApplicationStateMonitor.getInstance().activityStarted();
		super.onStart();

		if (getScreenName() != null)
		{
			TrackingMaster.trackScreen(getScreenName());
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// This throws ClassCastException if the host activity does not implement
		// FPLoadingListener.
		mLoadingListener = (Listeners.FPLoadingListener) activity;

		if (activity.getIntent().getExtras() != null)
		{
			mNavigationContext = (NavigationActionContext) activity.getIntent().getExtras().get("navigation_action_context");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// A replacement requested before the view had a parent container is applied now, and then
		// the pending fields are cleared.
		mHolderViewId = getContainerId(view);
		if (mFragment != null)
		{
			replaceFragment(mFragment, mTag, mAddToBackStack);
			mFragment = null;
			mTag = null;
			mAddToBackStack = false;
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// The loop drains every loading this fragment still holds, so the activity's indicator is
		// not left open. Each pass lowers the handler's count by one. isForced stays true while
		// any forced loading remains.
		mIsStopped = true;
		if (mLoadingHandler.getCurrentLoadingCount() > 0)
		{
			while (mLoadingHandler.getCurrentLoadingCount() > 0)
			{
				boolean isForced = mLoadingHandler.getForcedLoadingCount() > 0;
				int msgId = mLoadingHandler.getCurrentLoadingMessage();
				mLoadingListener.hideLoading(isForced, mLoadingHandler.getCurrentLoadingMessage());
				mLoadingHandler.hideLoading(isForced, msgId);
			}
		}
		cancelLocalRequests();
		mLoadingListener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Mark stopped before the state is saved, because a commit after onSaveInstanceState
		// throws IllegalStateException. Later commits are queued instead.
		mIsStopped = true;
		super.onSaveInstanceState(outState);
	}

	/**
	 * Replays queued work. The flag is cleared first so the replayed commits apply directly
	 * instead of queueing again. For example, [a, b, null, c, null] becomes two transactions: a+b,
	 * then c.
	 */
	private void handleTransactions()
	{
		mIsStopped = false;
		if (mTransactions.size() > 0)
		{
			SafeTransaction transaction = null;
			for (FragmentData data : mTransactions)
			{
				if (data == null)
				{
					if (transaction != null)
					{
						transaction.commit();
						transaction = null;
					}
				}
				else
				{
					// A batch uses the manager chosen by its first entry.
					if (transaction == null)
					{
						FragmentManager manager = getFragmentManager();
						if (data.isUsingChildManager)
						{
							manager = getChildFragmentManager();
						}
						transaction = new SafeTransaction(manager);
					}
					transaction.mDatas.add(data);
				}
			}

			if (transaction != null)
			{
				transaction.commit();
			}
		}
		// The queue is cleared even if it was empty, so entries are never replayed twice.
		mTransactions.clear();

		if (mFragmentDialogsQueue.size() > 0)
		{
			for (FoodpandaFragment.FragmentDialogData data : mFragmentDialogsQueue)
			{
				if (data.mDialogFragment != null)
				{
					FragmentManager manager = data.mIsUsingChildManager ? getChildFragmentManager() : getFragmentManager();
					data.mDialogFragment.show(manager, data.mTag);
				}
			}
		}
		mFragmentDialogsQueue.clear();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Queued transactions and dialogs run only from here, once the fragment is resumed.
		handleTransactions();
	}

	@Override
	public void onStop()
	{
		ApplicationStateMonitor.getInstance().activityStopped();
		super.onStop();
		mIsStopped = true;
		if (getActivity() != null)
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// This assumes getView() is non-null whenever the activity is present.
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mNavigationContext = null;
	}

	/**
	 * Removes the navigation context from the intent data.
	 */
	public void removeNavigationContext()
	{
		if (getActivity() != null && getActivity().getIntent().getExtras() != null)
		{
			getActivity().getIntent().removeExtra("navigation_action_context");
		}
	}

	/*
	 * Shows the loading indicator.
	 */
	@Override
	public void showLoading(boolean isForced, int messageId)
	{
		if (mLoadingListener != null)
		{
			mLoadingListener.showLoading(isForced, messageId);
		}

		mLoadingHandler.showLoading(isForced, messageId);
	}

	/**
	 * Login logic.
	 *
	 * @param tag
	 * @param data
	 * @param isFacebookLogin
	 */
	protected void doLogin(String tag, TreeMap<String, String> data, boolean isFacebookLogin)
	{
		// A new session is decided before the customer data is saved, so the login is tracked only
		// when no customer data existed before.
		boolean isNewSession = ConfigurationStore.getCustomerData() == null;
		ShoppingCart currentCart = ShoppingCart.getInstance();
		if (currentCart != null)
		{
			// Clear the previous user's details from the cart before the new customer data is
			// stored.
			currentCart.setUserData(null);
			currentCart.setUserAddress(null);
		}
		ConfigurationStore.saveCustomerData(data);
		if (isNewSession)
		{
			TrackingMaster.trackLogin(data, tag, isFacebookLogin);
		}
		EventBus.getDefault().post(new AuthenticationEvent());
	}

	/*
	 * Hides the progress indicator.
	 */
	@Override
	public void hideLoading(boolean isForced, int messageId)
	{
		mLoadingHandler.hideLoading(isForced, messageId);
		if (mLoadingListener != null)
		{
			mLoadingListener.hideLoading(isForced, messageId);
		}
	}

	/**
	 * Gets the container id for this fragment.
	 *
	 * @param view
	 *            the view of this fragment
	 * @return the container id, 0 if not found
	 */
	protected int getContainerId(View view)
	{
		// Returns 0 when there is no view or no parent. The id of a parent with no id is returned
		// as is.
		int holderId = 0;
		if (view != null)
		{
			if (view.getParent() != null)
			{
				holderId = ((ViewGroup) view.getParent()).getId();
			}
		}
		return holderId;
	}

	protected void replaceFragment(Fragment newFragment, boolean addToBackStack)
	{
		replaceFragment(newFragment, null, addToBackStack);
	}

	/**
	 * Replaces this fragment to a new fragment. Should be called only in the case you want to replace a fragment with another outside the fragment(on activity change)
	 *
	 * @param contentPane
	 *            the content pane of the activity owning the fragment.
	 * @param newFragment
	 *            the new fragment.
	 * @param addToBackStack
	 *            true to add to the history the current fragment, false ignore
	 */
	protected void replaceFragment(int contentPane, Fragment newFragment, boolean addToBackStack)
	{
		replaceFragment(contentPane, newFragment, null, addToBackStack);
	}

	/**
	 * Replaces this fragment to a new fragment. Should be called only in the case you want to replace a fragment with another outside the fragment(on activity change)
	 *
	 * @param contentPane
	 *            the content pane of the activity owning the fragment.
	 * @param newFragment
	 *            the new fragment.
	 * @param tag
	 *            the tag for the new fragment
	 * @param addToBackStack
	 *            true to add to the history the current fragment, false ignore
	 */
	protected void replaceFragment(int contentPane, Fragment newFragment, String tag, boolean addToBackStack)
	{
		if (getFragmentManager() != null)
		{
			SafeTransaction tr = new SafeTransaction(getFragmentManager());

			if (tag != null)
			{
				tr.replace(contentPane, newFragment, tag);
			}
			else
			{
				tr.replace(contentPane, newFragment);
			}

			if (addToBackStack)
			{
				tr.addToBackStack(null);
			}
			tr.commit();
		}
	}

	protected void replaceFragment(Fragment newFragment, String tag, boolean addToBackStack)
	{
		// Retry the container lookup. If it is still not positive, the request is parked until
		// onViewCreated. Only one request is held, and a later call overwrites an earlier one.
		if (mHolderViewId == 0)
		{
			mHolderViewId = getContainerId(getView());
		}

		if (mHolderViewId > 0)
		{
			replaceFragment(mHolderViewId, newFragment, tag, addToBackStack);
		}
		else
		{
			mFragment = newFragment;
			mTag = tag;
			mAddToBackStack = addToBackStack;
		}
	}

	/**
	 * Replaces this inner fragment to a new fragment. Should be called only in the case you want to replace a fragment's fragment
	 *
	 * @param contentPane
	 *            the content pane of the activity owning the fragment.
	 * @param newFragment
	 *            the new fragment.
	 * @param addToBackStack
	 *            true to add to the history the current fragment, false ignore
	 */
	protected void addInnerFragment(int contentPane, Fragment newFragment, boolean addToBackStack)
	{
		addInnerFragment(contentPane, newFragment, addToBackStack, null);
	}

	protected void addInnerFragment(int contentPane, Fragment newFragment, boolean addToBackStack, String fragmentTag)
	{
		SafeTransaction tr = new SafeTransaction(getChildFragmentManager());
		tr.replace(contentPane, newFragment, fragmentTag);
		if (addToBackStack)
		{
			tr.addToBackStack(null);
		}
		tr.commit();
	}

	/**
	 * Shows the fragment dialog fragment.
	 *
	 * @param dialogFragment
	 *            the dialog fragment
	 * @param tag
	 *            the tag
	 * @param fragmentManager
	 *            the fragment manager
	 */
	public void showDialogFragment(DialogFragment dialogFragment, String tag, FragmentManager fragmentManager)
	{
		if (fragmentManager != null)
		{
			if (mIsStopped)
			{
				// The child-manager flag is computed now, because the manager is looked up again
				// on replay.
				mFragmentDialogsQueue.add(new FragmentDialogData(dialogFragment, tag, fragmentManager == getChildFragmentManager()));
			}
			else
			{
				dialogFragment.show(fragmentManager, tag);
			}
		}
	}

	/**
	 * Checks if save is called for the fragment. If true, any UI transaction is not allowed.
	 *
	 * @return true, if save instance for the fragment is called already.
	 */
	protected boolean isSaveInstanceCalled()
	{
		return mIsStopped;
	}

	/**
	 * Gets the avoid name conflict tag.
	 *
	 * @param tag
	 *            the desired tag (can be null, empty will be used)
	 * @return the local tag
	 */
	protected String getLocalTag(String tag)
	{
		// The class name is appended so that cancelLocalRequests can find this fragment's
		// requests. For example, "menu" becomes "menu_" plus the class name, and a tag that
		// already contains the class name is left unchanged.
		if (tag == null)
		{
			tag = "";
		}

		if (!tag.contains(getClass().getName()))
		{
			tag = tag + "_" + getClass().getName();
		}

		return tag;
	}

	/**
	 * Start a JSON request ensuring that it is a local call.
	 *
	 * @param request
	 *            the request
	 */
	protected void startLocalRequest(JsonRequest<?> request)
	{
		if (request != null)
		{
			request.setTag(getLocalTag((String) request.getTag()));
			request.start();
		}
	}

	/**
	 * Cancels the local requests of this fragment.
	 */
	protected void cancelLocalRequests()
	{
		Utils.cancelAllRequestsContainingTag(getClass().getName());
	}

	@Override
	public void startActivity(Intent intent)
	{
		// When the fragment is not attached, the call is silently dropped.
		if (getActivity() != null)
		{
			super.startActivity(intent);
		}
	}

	public boolean handleBackLocally()
	{
		return false;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		if (getActivity() != null)
		{
			super.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Gets the screen name to send to analytics.
	 *
	 * @return the screen name
	 */
	protected abstract String getScreenName();

	protected void logout()
	{
		Session session = Session.getActiveSession();
		if (session != null)
		{
			session.closeAndClearTokenInformation();
		}
		ShoppingCart currentCart = ShoppingCart.getInstance();
		if (currentCart != null)
		{
			currentCart.setUserData(null);
			currentCart.setUserAddress(null);
		}
		ConfigurationStore.userLoggedOut();
		EventBus.getDefault().post(new AuthenticationEvent());
	}

	protected int getLoadingCount()
	{
		return mLoadingHandler.getCurrentLoadingCount();
	}
}
