/* Stand-in for the Adjust 3.x SDK (ad attribution): keeps what it is told; nothing is sent anywhere. */
package com.adjust.sdk;

import android.net.Uri;

/** The attribution of an install, read from the install referrer's utm parameters. */
public class ResponseData {
    private final Uri mReferrer;

    ResponseData(String referrer) {
        mReferrer = Uri.parse("?" + referrer);
    }

    public String getNetwork() {
        return mReferrer.getQueryParameter("utm_source");
    }

    public String getAdgroup() {
        return mReferrer.getQueryParameter("utm_content");
    }

    public String getCampaign() {
        return mReferrer.getQueryParameter("utm_campaign");
    }

    public String getCreative() {
        return mReferrer.getQueryParameter("utm_term");
    }
}
