/*
 * Job id plus Lat and Lon that callers must fill in themselves, since this class does not extend
 * BaseLocationData.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class JobAtCustomerLocationData {

    public Double Lat;
    public Double Lon;
    public String JobId;
}
