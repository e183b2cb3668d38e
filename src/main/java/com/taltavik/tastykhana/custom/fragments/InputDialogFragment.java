package com.taltavik.tastykhana.custom.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.WindowManager;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

/**
 * This dialog automatically changes the soft input mode when it pops up and restores the old value when dismissed.
 */
@Instrumented
public class InputDialogFragment extends DialogFragment implements TraceFieldInterface
{
	@Override
	public void _nr_setTrace(Trace trace) {
	}

	private int mOldSoftInputMode;

	/**
	 * The old mode is read before it is overwritten, so it can be restored on dismiss. getDialog()
	 * must be non-null here, so the fragment has to be shown as a dialog.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// backup old value
		mOldSoftInputMode = getDialog().getWindow().getAttributes().softInputMode;
		// show the soft keyboard while the dialog is displayed
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The dialog or its window may already be gone during dismissal. In that case the old mode
		// is not restored.
		if (getDialog() != null && getDialog().getWindow() != null)
		{
			// restore old value
			getDialog().getWindow().setSoftInputMode(mOldSoftInputMode);
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		ApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		ApplicationStateMonitor.getInstance().activityStopped();
	}
}
