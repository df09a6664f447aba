/*
 * Flat model of public fields that Gson fills and other code reads as session settings; it has no
 * behaviour of its own. Most values use wrapper types, so an absent key stays null. Only the five
 * route_ fields pin their JSON keys with SerializedName.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr;

import com.google.gson.annotations.SerializedName;

public class SRAuthenticationSuccessResults {

    public Boolean isMustCompleteTripsBeforeLogout;
    public String Avatar;
    public String Phone;
    public String Name;
    public Double WorkAmt;
    public Double Amount;
    public String BaseFeeType;
    public Boolean CanRate;
    public Integer AutoSecs;
    public Integer UpdateLocationSeconds;
    public Integer UpdateLocationThresholdMeters;
    public Integer MaxActiveTrips;
    public Integer CanEndJobMinutes;
    public Integer CallAssignedTimeoutSeconds;
    public Boolean EnableAskForEndTrip;

    public String CenterAccessToken;
    public String SupportPhone;
    public String Currency_Symbol;
    public Double MilesPerHours;
    public Double MinTripPrice;
    public Boolean CanAutoLogin;

    public Boolean AllowNoShow;
    public Boolean ChangePriceDisabled;

    /**
     * ShowConfirmWillAcceptVns, ServerVersion and AudioRecorderStopDelays are primitives, so a
     * missing key leaves false or 0, which cannot be told apart from a real false or zero.
     */
    public boolean ShowConfirmWillAcceptVns;
    public String Signature;
    public String CarPool_InitialTab;

    public int ServerVersion;

    public Integer CanDeleteTripsAfterHours;

    public String CenterAddress;

    public Boolean IsSupportPsgApp2016;

    public Boolean AllowCalculatePrice;

    public int AudioRecorderStopDelays;

    public String SubSystemId;

    /**
     * Each route_ key is pinned to the same name as its field, so renaming the Java field keeps
     * the JSON key unchanged.
     */
    @SerializedName("route_0")
    public String route_0;

    @SerializedName("route_1")
    public String route_1;

    @SerializedName("route_2")
    public String route_2;

    @SerializedName("route_10")
    public Boolean route_10;

    @SerializedName("route_11")
    public Integer route_11;

    public String BroadcastItemStyle;

}
