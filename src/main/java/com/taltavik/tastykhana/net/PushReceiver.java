/*
 * Handles push-open broadcasts. It records the campaign from the UTM extra and sets the source to
 * push when there is no preinstall key. When either applied, it reports an app open through
 * GTMUtils with medium push. It then forwards the l extra to DeepLinkActivity as the query of a
 * deep-link URI.
 */
package com.taltavik.tastykhana.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.taltavik.tastykhana.activities.DeepLinkActivity;
import com.taltavik.tastykhana.analytics.GTMUtils;
import com.taltavik.tastykhana.utils.PreinstallStore;

/**
 * Used to receive "UTM" and "l" values used for analytics and deep linking to
 * app from the push dashboard.
 */

public class PushReceiver extends BroadcastReceiver {
    private static final String UTM_ARGUMENT = "UTM";
    private static final String LINK_ARGUMENT = "l";

    @Override
    public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
        // With no extras nothing is recorded and no activity is started.
        if(extras != null) {
            // Set by either branch below, so the open event is reported at most once per
            // broadcast.
            boolean shouldCallOpenApp = false;
            if(extras.containsKey(UTM_ARGUMENT)) {
                String bundle = extras.getString(UTM_ARGUMENT);
                GTMUtils.sCampaign = bundle;
                shouldCallOpenApp = true;
            }

            if(PreinstallStore.getPreinstalationKey() == null) {
                // push installs are not pre-installs
                GTMUtils.sSource = "push";
                shouldCallOpenApp = true;
            }

            if(shouldCallOpenApp) {
                GTMUtils.sMedium = "push";
                GTMUtils.callOpen();
            }

            if(extras.containsKey(LINK_ARGUMENT)) {
                String myCustomParam = extras.getString(LINK_ARGUMENT);
                // The l value is appended unchanged as the query string, e.g. l = "a=1&b=2" yields
                // a push URI ending in ?a=1&b=2, which DeepLinkActivity receives as its data.
                Uri myUri = Uri.parse("http://deeplink.example/push?" + myCustomParam);

                Intent myIntent = new Intent(context, DeepLinkActivity.class);
                myIntent.setData(myUri);
                // NEW_TASK is required because a receiver's context is not an activity. CLEAR_TOP
                // with SINGLE_TOP brings an existing DeepLinkActivity forward instead of stacking
                // a new one.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(myIntent);

            }
        }
    }
}
