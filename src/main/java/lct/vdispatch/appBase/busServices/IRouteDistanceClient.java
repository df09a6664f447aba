/*
 * Common contract for the route distance clients: each returns a task yielding a RouteDistance,
 * and the shown implementations may yield null.
 */
package lct.vdispatch.appBase.busServices;

import bolts.Task;

import com.google.android.gms.maps.model.LatLng;

import lct.vdispatch.appBase.dtos.DriverDetails;

public interface IRouteDistanceClient {
    Task<RouteDistance> getRouteDistanceAsync(DriverDetails driverDetails, double speed, LatLng from, LatLng to);
}
