/* Stand-in for the Facebook SDK 3.x (a sign-in service): opening a session reports OPENED at once with the access token the server stand-in accepts for /social-login. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Keeps the screen's callback told of session changes while the screen lives. */
public class UiLifecycleHelper {
    private final Session.StatusCallback mCallback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.sCallbacks.add(mCallback);
    }

    public void onResume() {
        Session.sCallbacks.add(mCallback);
    }

    /**
     * Empty here; the SDK's helper passes the result to the active session.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onDestroy() {
        Session.sCallbacks.remove(mCallback);
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
