/*
 * Event naming a cuisine and whether it has been checked or unchecked.
 */
package com.taltavik.tastykhana.callbacks.filters;

public class CuisineChangedEvent {

	public final String cuisine;
	public final boolean isChecked;
	public CuisineChangedEvent(String cuisine, boolean isChecked){
		this.cuisine = cuisine;
		this.isChecked = isChecked;
	}
}
