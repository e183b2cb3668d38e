/* Stand-in for the Facebook SDK 3.x (a sign-in service): opening a session reports OPENED at once with the access token the server stand-in accepts for /social-login. */
package com.facebook;

public final class Settings {
    private static String sApplicationId;

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }
}
