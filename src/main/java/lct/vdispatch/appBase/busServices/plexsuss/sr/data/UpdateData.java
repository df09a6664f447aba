/*
 * Update payload whose update method refills its fields in place from the driver record, the
 * availability manager, the push messaging helper and the last known location. Each call reassigns
 * every field except LineNumber, so values from an earlier call do not carry into the next one.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

import com.google.gson.annotations.SerializedName;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.busServices.DriverAvailableStatusManager;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;

public class UpdateData extends BaseLocationData {

    @SerializedName("DriverNo")
    public String DriverNo;
    @SerializedName("CurrentTrip")
    public String CurrentTrip;
    @SerializedName("CurrentTripNo")
    public Long CurrentTripNo;
    @SerializedName("ClientVersion")
    public int ClientVersion;
    @SerializedName("ClientPackageBundle")
    public String ClientPackageBundle;
    @SerializedName("IsBusy")
    public Boolean IsBusy;
    @SerializedName("LineNumber")
    public Integer LineNumber;
    @SerializedName("PNToken")
    public String PNToken;
    @SerializedName("PNPlatform")
    public String PNPlatform;

    /**
     * drv must not be null, because its current trip is read first. LineNumber is left untouched
     * while every other field is reassigned.
     */
    public void update(DriverDetails drv) {

        Trip currentTrip = drv.getApp_CurrentTrip();

        // The client version is a fixed value written on every call rather than read from
        // configuration.
        ClientVersion = 47;
        ClientPackageBundle = Configs.getPackageBundle();

        DriverNo = drv.getUnitNumber();

        // Trip fields are cleared first, so a trip from an earlier call does not linger when no
        // qualifying trip exists now.
        CurrentTrip = null;
        CurrentTripNo = null;
        // IsBusy is the inverse of the manager's availability flag.
        IsBusy = !DriverAvailableStatusManager.instance.isAvailable();

        // A trip is reported only when one exists and canServerAssignToDrivers returns false for
        // it.
        if (currentTrip != null && !currentTrip.canServerAssignToDrivers())
        {
            CurrentTrip = currentTrip.getId();
            CurrentTripNo = currentTrip.getNo();
        }

        PNToken = CloudMessagingHelper.getInstance().getToken(App.getAppContext());
        PNPlatform = "A";

        // Location is refreshed last, so each call carries the position at update time rather than
        // the one from construction.
        updateCurrentLocation();
    }
}
