/*
 * Reply to a job offer: job id, pickup distance estimate, an Accept flag and a reason, plus the
 * position captured at construction.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class JobAssignConfirmData extends BaseLocationData {

    public String JobId ;
    public Double PickupDistanceMinutes;
    public Double PickupDistanceMeters ;
    public String PickupDistanceBy;
    public Boolean PickupDistanceIsByMath;
    /**
     * Accept is primitive, so an instance left unset reads as false rather than null.
     */
    public boolean Accept;

    public String Reason ;

}
