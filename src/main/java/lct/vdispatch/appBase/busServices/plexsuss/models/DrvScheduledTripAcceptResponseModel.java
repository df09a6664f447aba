/*
 * Wraps the accepted trip and does not extend ResponseModel.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvScheduledTripAcceptResponseModel {

    public DrvScheduledTripResponse trip;
}
