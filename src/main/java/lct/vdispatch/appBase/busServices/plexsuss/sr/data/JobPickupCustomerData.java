/*
 * Job id payload with the inherited position captured when it is constructed.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class JobPickupCustomerData extends BaseLocationData {

    public String JobId;
}
