/*
 * Payload describing the driver's device, app and session, with Lat and Lon inherited from the
 * base and captured when the object is constructed.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class DriverSessionStateData extends BaseLocationData {

    /**
     * appId starts at 1, and the primitives IsBusy and ClientVersion start at false and 0 until a
     * caller sets them.
     */
    public int appId = 1;
    public String AccessToken;
    public String Tlc;
    public String OperatingSystem;
    public String PNDeviceToken;
    public String DeviceId;
    public String Platform;
    public String OS;
    public String InstallId;
    public String Manufacturer;
    public String Model;
    public Integer LineNumber;
    public String DriverNo;
    public Boolean IsTablet;
    public String CurrentTrip;
    public Double CurrentTripNo;
    public boolean IsBusy;
    public int ClientVersion;
    public String ClientPackageBundle;
}
