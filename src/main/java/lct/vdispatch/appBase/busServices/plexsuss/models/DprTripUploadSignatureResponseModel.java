/*
 * Does not extend ResponseModel. The primitive success flag reads false when absent.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DprTripUploadSignatureResponseModel {

    public boolean success;
}
