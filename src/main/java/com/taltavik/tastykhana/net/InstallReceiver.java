/*
 * Forwards each install broadcast to two SDK referrer receivers in turn. A fresh instance of each
 * is built per broadcast, and both get the same context and intent.
 */
package com.taltavik.tastykhana.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ad4screen.sdk.ReferrerHandler;
import com.adjust.sdk.ReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ReferrerReceiver referrerReceiver = new ReferrerReceiver();
		referrerReceiver.onReceive(context, intent);

		ReferrerHandler referrerHandler = new ReferrerHandler();
		referrerHandler.onReceive(context, intent);
	}
}
