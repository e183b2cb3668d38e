/*
 * Single callback type receiving both Volley success results and errors.
 */
package com.taltavik.tastykhana.net.base;

import com.android.volley.Response;

public interface VolleyListener<T> extends Response.Listener<T>, Response.ErrorListener {
}
