/*
 * Accept request. Because minutesToPickup is a Double, it may be left null.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvScheduledTripAcceptRequestModel {

    public String id;

    public Double minutesToPickup;
}
