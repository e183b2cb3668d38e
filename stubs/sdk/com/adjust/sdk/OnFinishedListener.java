/* Stand-in for the Adjust 3.x SDK (ad attribution): keeps what it is told; nothing is sent anywhere. */
package com.adjust.sdk;

public interface OnFinishedListener {
    void onFinishedTracking(ResponseData responseData);
}
