/*
 * Will-accept answer for a trip id. The primitive accept defaults to false.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvScheduledTripConfirmWillAcceptRequestModel {

    public String id;

    public boolean accept;
}
