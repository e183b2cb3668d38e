/*
 * Gets one position fix from the GPS and network providers and hands it to one listener.
 * getLocation records the request, and once connect() has set the connected flag, requestUpdates
 * registers for the enabled providers and arms a 30-second timeout on the main looper. The first
 * fix, cached or fresh, goes through onLocationChanged, which clears the listener and the search
 * flag and unregisters before it notifies. The timeout or a missing permission goes through
 * stop(true) instead. mLastLocation outlives each request, so a fix under a minute old answers the
 * next request without touching the providers.
 */
package com.taltavik.tastykhana.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.taltavik.tastykhana.data.models.reverseGeocoding.GoogleDetailsAddress;
import com.taltavik.tastykhana.data.models.reverseGeocoding.GoogleReverseGeocodeAnswer;

import java.util.ArrayList;

/**
 * Finds the device position once per request through the platform location providers. A request
 * made before connect() waits for it; a request without a listener only warms the providers up,
 * so a later request can answer at once with that recent fix.
 */
public class LocationHandler implements LocationListener {

    /**
     * Callbacks of one request; at most one of onError and onNewLocation is made per request,
     * because the listener is cleared before either is called.
     */
    public interface LocationHandlerInterface {
        void onError(LocationHandler instance);

        void onNewLocation(LocationHandler instance, double latitude, double longitude);

        void showErrorDialog(DialogFragment dialog);
    }

    /**
     * A fix younger than this answers a request without a new search.
     */
    private static final long MAX_LOCATION_AGE = 60 * 1000;
    /**
     * A search that finds nothing in this time reports an error.
     */
    private static final long SEARCH_TIMEOUT = 30 * 1000;

    private final LocationManager mLocationManager;
    /**
     * Runs the timeout on the main looper, the same looper the updates are registered on, so fixes
     * and the timeout are handled on one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LocationHandlerInterface mListener;
    private Location mLastLocation;
    private boolean mIsConnected;
    private boolean mIsSearching;
    /**
     * True while this object is registered with the LocationManager; it prevents double
     * registration and skips removeUpdates when nothing is registered.
     */
    private boolean mAreUpdatesRequested;

    /**
     * Fires SEARCH_TIMEOUT after registration unless a fix or stop() cancels it first, and reports
     * the failure to the listener.
     */
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            stop(true);
        }
    };

    public LocationHandler(Activity activity) {
        // The manager is taken from the application context rather than from the activity itself.
        mLocationManager = (LocationManager) activity.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts a search whose result goes to the listener; null only warms the providers up.
     */
    public void getLocation(LocationHandlerInterface listener) {
        // Replaces any earlier listener, so a search that is still running now reports to this
        // one; passing null drops the earlier listener.
        mListener = listener;
        // Cached-fix shortcut, only for a real listener: a fix taken 45 s ago (45000 < 60000 ms)
        // is handed back at once, while one 61 s old starts a new search. Location.getTime is
        // wall-clock time, which matches currentTimeMillis.
        if (listener != null && mLastLocation != null
                && System.currentTimeMillis() - mLastLocation.getTime() < MAX_LOCATION_AGE) {
            onLocationChanged(mLastLocation);
            return;
        }
        // Before connect() the search only stays pending, and connect() starts it later.
        mIsSearching = true;
        if (mIsConnected) {
            requestUpdates();
        }
    }

    /**
     * Called when the screen starts; runs a search asked for before.
     */
    public void connect() {
        mIsConnected = true;
        if (mIsSearching) {
            requestUpdates();
        }
    }

    /**
     * True while a search with a listener is running.
     */
    public boolean isSearchingForLocation() {
        return mIsSearching && mListener != null;
    }

    /**
     * Ends the search; with notifyError the listener hears that no location was found.
     */
    public void stop(boolean notifyError) {
        // The listener is read before the state is reset, so it can still hear about the error,
        // and a listener that starts a new request from onError finds a clear state.
        LocationHandlerInterface listener = mListener;
        mIsSearching = false;
        mListener = null;
        removeUpdates();
        if (notifyError && listener != null) {
            listener.onError(this);
        }
    }

    private void requestUpdates() {
        // Already registered, as when getLocation is called again during a search, so the running
        // registration and its single timeout are kept.
        if (mAreUpdatesRequested) {
            return;
        }
        ArrayList<String> providers = new ArrayList<>();
        // Only enabled providers are asked; with both switched off the list stays empty and the
        // search fails at once below.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (mLocationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        // Without location permission, requestLocationUpdates throws SecurityException; clearing
        // the list sends that case into the same immediate error as having no provider.
        try {
            for (String provider : providers) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            providers.clear();
        }
        // An empty list means nothing was registered, so stop(true) reports onError synchronously,
        // from inside getLocation or connect.
        if (providers.isEmpty()) {
            stop(true);
        } else {
            mAreUpdatesRequested = true;
            // The timeout is armed once per registration, and removeUpdates cancels it.
            mHandler.postDelayed(mTimeout, SEARCH_TIMEOUT);
        }
    }

    private void removeUpdates() {
        // The timeout is cancelled even when nothing is registered, so a pending timeout cannot
        // fire after a fix or a stop.
        mHandler.removeCallbacks(mTimeout);
        if (mAreUpdatesRequested) {
            mAreUpdatesRequested = false;
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationHandlerInterface listener = mListener;
        // Every fix is kept, including the cached one that getLocation delivers again, so the age
        // check always uses the fix's own time.
        mLastLocation = location;
        mIsSearching = false;
        mListener = null;
        // Unregisters after the first fix, because each request wants one position and not a
        // stream.
        removeUpdates();
        // A null listener means a warm-up search, so the fix is only cached.
        if (listener != null) {
            listener.onNewLocation(this, location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The geocoder's most precise result (its first), or null when it found nothing.
     */
    public static GoogleDetailsAddress getDetailsAddress(GoogleReverseGeocodeAnswer answer) {
        // A null answer, a null list and an empty list all give null, so callers need only one
        // check.
        if (answer != null && answer.getAddresses() != null && !answer.getAddresses().isEmpty()) {
            return answer.getAddresses().get(0);
        }
        return null;
    }
}
