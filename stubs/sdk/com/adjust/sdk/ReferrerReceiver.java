/* Stand-in for the Adjust 3.x SDK (ad attribution): keeps what it is told; nothing is sent anywhere. */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Adjust.attribute(intent.getStringExtra("referrer"));
    }
}
