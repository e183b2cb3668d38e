/* Stand-in for the Google Play services SDK (not served by any registry): analytics stand-in; nothing is sent. */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
