/*
 * Event carrying the new sort option as an integer.
 */
package com.taltavik.tastykhana.callbacks.filters;

public class SortChangedEvent {

	public final int newSort;
	public SortChangedEvent(int sort){
		newSort = sort;
	}
}
