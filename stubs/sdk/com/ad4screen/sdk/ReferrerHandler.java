/* Stand-in for the Ad4Screen (A4S) SDK (push and ad attribution): keeps what it is told; nothing is sent anywhere. */
package com.ad4screen.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ReferrerHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle info = new Bundle();
        info.putString("referrer", intent.getStringExtra("referrer"));
        A4S.get(context).updateDeviceInfo(info);
    }
}
