/*
 * Keeps one process-wide copy of the most recent location fix. LocationConsumerHelper writes it
 * and reads it as a fallback before a helper has its own fix. The instance is created eagerly and
 * never replaced.
 */
package lct.vdispatch.appBase.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * helper class for return location.
 *
 */
public class LocationManagerUtils {

    private static final LocationManagerUtils sInstance = new LocationManagerUtils();
    private Location mLastLocation;

    //#region create instance
    private LocationManagerUtils() {

    }

    public static LocationManagerUtils getInstance() {
        return sInstance;
    }
    //#endregion

    public Location getLastLocation() {
        return mLastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        // Null is ignored, so the last known fix is never erased.
        if (lastLocation == null) {
            return;
        }
        mLastLocation = lastLocation;
    }

    public LatLng getLastLatLng() {
        // The field is read once, so the null check and the coordinate reads use the same object.
        final Location location = mLastLocation;
        if (location == null) {
            return null;
        }

        return new LatLng(location.getLatitude(), location.getLongitude());
    }

}
