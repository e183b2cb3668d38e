/* Stand-in for the Facebook SDK 3.x (a sign-in service): opening a session reports OPENED at once with the access token the server stand-in accepts for /social-login. */
package com.facebook;

public enum SessionState {
    /**
     * The SDK's enum has more states.
     */
    CREATED, OPENED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
