/*
 * Payload reporting a job's pickup distance estimate and a timeline of events. Each event is
 * stored as a DateTime with its own latitude and longitude, separate from the current position
 * inherited from the base.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

import org.joda.time.DateTime;

public class JobNotifyData extends BaseLocationData {


    public String JobId;
    public Double PickupDistanceMinutes;
    public Double PickupDistanceMeters;
    public String PickupDistanceBy;
    public Boolean PickupDistanceIsByMath;
    /**
     * Each time-and-coordinates triple may be null independently of the others, so a partial
     * timeline can be represented.
     */
    public DateTime ReceivedAt;
    public Double ReceivedLat;
    public Double ReceivedLon;
    public DateTime PickupAt;
    public Double PickupLat;
    public Double PickupLon;
    public DateTime AtPickupAt;
    public Double AtPickupLat;
    public Double AtPickupLon;
    public DateTime NegativeLeaveAt;
    public Double NegativeLeaveLat;
    public Double NegativeLeaveLon;

}
