// Stand-in for Google Play services fused location (com.google.android.gms.location), which needs the Play services app: it hands on to android.location.LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
