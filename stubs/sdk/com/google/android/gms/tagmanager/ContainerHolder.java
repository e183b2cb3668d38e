/* Stand-in for the Google Play services SDK (not served by any registry): analytics stand-in; nothing is sent. */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

/** Holds the default container loaded from the app's raw resource. */
public class ContainerHolder {
    private final Status mStatus;

    ContainerHolder(boolean loaded) {
        mStatus = new Status(loaded);
    }

    public Status getStatus() {
        return mStatus;
    }

    public void refresh() {
    }
}
