/*
 * Event with an integer quick filter id and whether that filter is now checked.
 */
package com.taltavik.tastykhana.callbacks.filters;

public class QuickFilterChangedEvent {

	public final int filter;
	public final boolean isChecked;
	public QuickFilterChangedEvent(int filter, boolean isChecked){
		this.filter = filter;
		this.isChecked = isChecked;
	}
}
