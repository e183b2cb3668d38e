/* Stand-in for the Google Maps SDK (a renderer; the served one is built on androidx): keeps markers and camera, draws no map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition mPosition;
    final float mZoom;

    CameraUpdate(CameraPosition position, float zoom) {
        mPosition = position;
        mZoom = zoom;
    }
}
