/* Stand-in for the Google Maps SDK (a renderer; the served one is built on androidx): keeps the camera, lists marker titles in its view, draws no map. */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    TextView mView;

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void addMarker(MarkerOptions options) {
        if (mView != null) {
            mView.append(options.getTitle() + "\n");
        }
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.mPosition != null ? update.mPosition : new CameraPosition(mCamera.target, update.mZoom);
    }

    /**
     * Moves at once and calls onFinish before returning; the SDK's map animates over durationMs.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }
}
