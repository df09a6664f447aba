/*
 * Job progress report sent by jobNotify, with four timestamp-and-position groups for the received,
 * negative-leave, at-pickup and pickup stages. Each @SerializedName fixes the JSON key to exactly
 * this spelling, whatever naming policy the Gson instance applies.
 */
package lct.vdispatch.appBase.busServices.plexsussCloud.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class MBJobNotifyRequest extends MBJobRequest {
    @SerializedName("ReceivedAt")
    public DateTime ReceivedAt;

    @SerializedName("ReceivedLat")
    public Double ReceivedLat;

    @SerializedName("ReceivedLon")
    public Double ReceivedLon;



    @SerializedName("NegativeLeaveAt")
    public DateTime NegativeLeaveAt;

    @SerializedName("NegativeLeaveLat")
    public Double NegativeLeaveLat;

    @SerializedName("NegativeLeaveLon")
    public Double NegativeLeaveLon;



    @SerializedName("AtPickupAt")
    public DateTime AtPickupAt;

    @SerializedName("AtPickupLat")
    public Double AtPickupLat;

    @SerializedName("AtPickupLon")
    public Double AtPickupLon;



    @SerializedName("PickupAt")
    public DateTime PickupAt;

    @SerializedName("PickupLat")
    public Double PickupLat;

    @SerializedName("PickupLon")
    public Double PickupLon;
}
