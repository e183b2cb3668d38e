/* Stand-in for the Google Maps SDK (a renderer; the served one is built on androidx): keeps markers and camera, draws no map. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A support Fragment whose view is a plain panel that names the markers. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(0xFFB3D9B3);
        view.setMinHeight(200);
        mMap.mView = view;
        return view;
    }

    /**
     * Never null here, unlike the SDK's getMap before the map is ready.
     */
    public GoogleMap getMap() {
        return mMap;
    }
}
