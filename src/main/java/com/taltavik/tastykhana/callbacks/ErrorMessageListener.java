/*
 * Callback for showing an error given either as an integer code or as ready message text.
 */
package com.taltavik.tastykhana.callbacks;

public interface ErrorMessageListener {
	
	public void displayError(int errorCode);
	
	public void displayError(String errorMessage);

}
