/*
 * Field-less event class with an empty no-argument constructor.
 */
package com.taltavik.tastykhana.callbacks.filters;

public class FiltersListChanged {

    public FiltersListChanged() {
    }

}
