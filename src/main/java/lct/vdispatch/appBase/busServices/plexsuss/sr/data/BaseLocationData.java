/*
 * Base for payloads that carry the device's last known position as Lat and Lon. The position is
 * filled once on construction and again whenever updateCurrentLocation is called.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

import android.location.Location;

import lct.vdispatch.appBase.utils.LocationManagerUtils;

public abstract class BaseLocationData {

    public Double Lat;
    public Double Lon;

    /**
     * Subclass field initialisers run after this call, so the position is captured before any
     * subclass state exists.
     */
    protected BaseLocationData() {
        updateCurrentLocation();
    }


    public void updateCurrentLocation() {
        Location location = LocationManagerUtils.getInstance().getLastLocation();
        // Both coordinates are cleared together when no fix exists, so an earlier position never
        // survives a refresh.
        if (location != null) {
            this.Lat = location.getLatitude();
            this.Lon = location.getLongitude();
        }
        else {
            this.Lat = null;
            this.Lon = null;
        }
    }
}
