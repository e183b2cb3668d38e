/* Stand-in for the Facebook SDK 3.x (a sign-in service): opening a session reports OPENED at once with the access token the server stand-in accepts for /social-login. */
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {
    public static final String ACCESS_TOKEN = "stub-facebook-token";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    static final Set<StatusCallback> sCallbacks = new LinkedHashSet<StatusCallback>();
    private static Session sActiveSession;
    private SessionState mState = SessionState.CREATED;

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
                                            StatusCallback callback) {
        // activity, allowLoginUI and permissions are ignored and no login screen is shown, whereas
        // the SDK can show its login UI when allowLoginUI is true.
        sActiveSession = new Session();
        if (callback != null) {
            sCallbacks.add(callback);
        }
        sActiveSession.setState(SessionState.OPENED);
        return sActiveSession;
    }

    private void setState(SessionState state) {
        mState = state;
        for (StatusCallback callback : new ArrayList<StatusCallback>(sCallbacks)) {
            callback.call(this, state, null);
        }
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    public String getAccessToken() {
        return isOpened() ? ACCESS_TOKEN : null;
    }

    public void closeAndClearTokenInformation() {
        setState(SessionState.CLOSED);
    }
}
