package com.taltavik.tastykhana.custom.fragments;

/**
 * Defines all the interfaces and listeners for the application. Note: only add interfaces for generic, reusable listeners. For others define in the classes that suit them.
 *
 */
public class Listeners
{
	/**
	 * Defines the loading related listener for showing or hiding the loading. Useful for fragment and activity implementations.
	 */
	public interface FPLoadingListener
	{
		/**
		 * Shows the loading with the given message.
		 *
		 * @param mustBlockScreen
		 *            a flag indicating if screen should be blocked while showing loading
		 * @param messageId
		 *            the message id
		 */
		void showLoading(boolean mustBlockScreen, int messageId);

		/**
		 * Hides one loading with the specified message and signature. When all the loading messages are removed, the loading window should be closed.
		 *
		 * @param mustBlockScreen
		 *            a flag indicating if screen should be blocked while hiding loading
		 * @param messageId
		 *            the message id
		 */
		void hideLoading(boolean mustBlockScreen, int messageId);
	}
}
