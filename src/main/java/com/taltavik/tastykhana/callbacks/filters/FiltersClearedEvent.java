/*
 * Event telling which filters were cleared (all, cuisines only, or quick filters) through the type
 * constants.
 */
package com.taltavik.tastykhana.callbacks.filters;

public class FiltersClearedEvent {

	public static final int ALL = 0;
	public static final int CUISINES = 1;
	public static final int QUICK_FILTERS = 2;
	public final int type;
	public FiltersClearedEvent(int type){
		this.type = type;
	}
}
