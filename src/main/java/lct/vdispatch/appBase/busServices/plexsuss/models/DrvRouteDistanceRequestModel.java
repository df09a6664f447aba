/*
 * Route endpoints as primitive doubles, so an unset coordinate is sent as 0.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvRouteDistanceRequestModel {

	public double from_lat;
	public double from_lon;
	public double to_lat;
	public double to_lon;
}
