/*
 * Scheduled trip list. trips stays null, not empty, when its key is missing.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import java.util.ArrayList;

public class DrvScheduledTripListResponseModel extends ResponseModel {

    public ArrayList<DrvScheduledTripResponse> trips;
}
