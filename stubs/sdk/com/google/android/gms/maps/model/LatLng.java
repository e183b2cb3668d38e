/* Stand-in for the Google Maps SDK (a renderer; the served one is built on androidx): keeps markers and camera, draws no map. */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept raw, unlike the SDK's clamping.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
