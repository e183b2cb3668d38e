/*
 * Declares three string-keyed callbacks: a product clicked, a product removed, and a user removed
 * by username.
 */
package com.taltavik.tastykhana.callbacks;

public interface CartProductsViewInterface {
	
	public void onProductClicked(String productID);
	
	public void onProductRemoved(String productID);
	
	public void onUserRemoved(String username);

}
