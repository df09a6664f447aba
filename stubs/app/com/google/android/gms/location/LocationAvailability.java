// Stand-in for Google Play services fused location (com.google.android.gms.location), which needs the Play services app: it hands on to android.location.LocationManager.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean mAvailable;

    LocationAvailability(boolean available) {
        mAvailable = available;
    }

    public boolean isLocationAvailable() {
        return mAvailable;
    }
}
