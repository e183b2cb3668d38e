/* Stand-in for the Google Play services SDK (not served by any registry): analytics stand-in; nothing is sent. */
package com.google.android.gms.common.api;

public class Status {
    private final boolean mSuccess;

    public Status(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
