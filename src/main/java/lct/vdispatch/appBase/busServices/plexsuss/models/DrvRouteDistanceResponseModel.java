/*
 * Route result. The Double meters and Integer seconds stay null when absent.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvRouteDistanceResponseModel {

    public Double meters;
    public Integer seconds;
}
