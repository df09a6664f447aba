/*
 * Job id with a distance estimate and a position that the caller must set, since this class does
 * not extend BaseLocationData.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class JobSelectData {

    public String JobId;
    public Double Minutes;
    public Double Meters;
    public String by;
    public Boolean byMath;
    public Double Lat;
    public Double Lon;

}
