/*
 * Shows one vendor's location as a titled marker on a map that can sit inside a scrolling screen.
 * getInstance stores the vendor's name and coordinates as arguments. onCreateView wraps the map
 * view in TouchableWrapper and walks up from the container to find a ScrollView or ListView
 * ancestor. On each finger-down, the wrapper asks that ancestor not to intercept the gesture, so
 * drags pan the map instead of scrolling the page. The camera either starts fresh with a zoom
 * animation or is restored from the position saved in onSaveInstanceState.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.taltavik.tastykhana.data.models.vendors.Vendor;

public class VendorMapFragment extends SupportMapFragment {

	private static final String BUNDLE_CAMERA_POSITION = "camera_position";

	/**
	 * Animation length in milliseconds. A fresh view starts at zoom 10 and animates to
	 * ANIMATED_ZOOM, 15, over 2 seconds.
	 */
	private static int ZOOM_DURATION = 2000;
	private static int ZOOM = 10;
	private static int ANIMATED_ZOOM = ZOOM + 5;

	private static String ARGUMENT_VENDOR_NAME_KEY = "vendor_name";
	private static String ARGUMENT_VENDOR_LATITUDE_KEY = "vendor_latitude";
	private static String ARGUMENT_VENDOR_LONGITUDE_KEY = "vendor_longitude";

	private ViewParent mScrollableParent; // if found a parent scroll view we
											// disallow the scrolling on touch
											// events

	public static VendorMapFragment getInstance(Vendor vendor) {
		VendorMapFragment fragment = new VendorMapFragment();
		Bundle args = new Bundle();
		args.putString(ARGUMENT_VENDOR_NAME_KEY, vendor.getName());
		args.putDouble(ARGUMENT_VENDOR_LATITUDE_KEY, vendor.getLatitude());
		args.putDouble(ARGUMENT_VENDOR_LONGITUDE_KEY, vendor.getLongitude());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TouchableWrapper layout = new TouchableWrapper(getActivity());
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setBackgroundResource(android.R.color.transparent);
		View v = super.onCreateView(inflater, layout, savedInstanceState);
		// A view can have only one parent, so the map view is detached from any other parent
		// before it goes into the wrapper.
		if (v.getParent() != null && !(v.getParent() == layout)) {
			((ViewGroup) v.getParent()).removeView(v);
			layout.addView(v);
		} else {
			layout.addView(v);
		}
		// The search starts at the container the fragment is placed into, not at the wrapper,
		// which has no parent yet.
		checkForScrollableParent(container);
		return layout;
	}

	private boolean isScrollableView(View v) {
		return v instanceof ScrollView || v instanceof ListView;
	}

	private void checkForScrollableParent(View view) {
		View v = view;
		// Climbs parent by parent until a ScrollView or ListView is found. It stops with null when
		// a parent is not a View, such as the window root.
		while (v instanceof ViewParent && !isScrollableView(v)) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		// Only a scrollable ancestor is kept; if none is found, mScrollableParent stays null and
		// touches pass through unchanged.
		if (v instanceof ViewParent) {
			mScrollableParent = (ViewParent) v;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String vendorName = null;
		double latitude = 0, longitude = 0;
		if (getArguments() != null) {
			vendorName = getArguments().getString(ARGUMENT_VENDOR_NAME_KEY);
			latitude = getArguments().getDouble(ARGUMENT_VENDOR_LATITUDE_KEY);
			longitude = getArguments()
					.getDouble(ARGUMENT_VENDOR_LONGITUDE_KEY);
		}
		// Without arguments the vendor name stays null, and no camera or marker is set.
		if (vendorName != null) {
			GoogleMap map = getMap();
			if (map != null) {
				CameraPosition camera;
				// -1 means no zoom animation. Only a first creation, with no saved state, sets the
				// animated zoom.
				int zoom = -1;
				LatLng latlng = new LatLng(latitude, longitude);
				if (savedInstanceState == null) {
					camera = CameraPosition.fromLatLngZoom(latlng, ZOOM);
					zoom = ANIMATED_ZOOM;
				} else {
					camera = savedInstanceState
							.getParcelable(BUNDLE_CAMERA_POSITION);
				}
				map.setMyLocationEnabled(true);
				map.addMarker(new MarkerOptions().position(latlng).title(
						vendorName));
				// The camera jumps to the start position first, then animates only the zoom level,
				// keeping the vendor centred.
				map.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
				if (zoom >= 0) {
					map.animateCamera(CameraUpdateFactory.zoomTo(zoom),
							ZOOM_DURATION, null);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The current camera is saved so that a recreated view restores the user's pan and zoom
		// instead of animating again.
		GoogleMap map = getMap();
		if (map != null) {
			outState.putParcelable(BUNDLE_CAMERA_POSITION,
					map.getCameraPosition());
		}
		super.onSaveInstanceState(outState);
	}

	public class TouchableWrapper extends FrameLayout {

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// ACTION_POINTER_DOWN covers a second finger, as in a pinch zoom. The request lasts
			// for the current gesture, so the ancestor passes the following move events to the
			// map.
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				if (mScrollableParent != null) {
					mScrollableParent.requestDisallowInterceptTouchEvent(true);
				}
				break;
			}
			return super.dispatchTouchEvent(ev);
		}
	}
}
