/*
 * Volley RequestFilter that matches every request, for example so RequestQueue.cancelAll can
 * cancel everything queued.
 */
package com.taltavik.tastykhana.net.filters;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class MatchAllFilter implements RequestQueue.RequestFilter {
    @Override
    public boolean apply(Request<?> request) {
        return true;
    }
}
