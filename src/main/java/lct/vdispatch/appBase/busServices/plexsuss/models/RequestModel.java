/*
 * Base for request bodies that carry device context. Nothing is set until init(context) runs, so a
 * subclass must call init before it is serialized, or the device keys go out as 0 or null. init
 * takes the version from Configs, the push token from CloudMessagingHelper, the OS and model from
 * Build, the screen size from display metrics, and the position from LocationManagerUtils.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.Utils;

public class RequestModel {

    @SerializedName("device_app_version")
    public int device_app_version;

    @SerializedName("device_push_platform")
    public String device_push_platform;

    @SerializedName("device_push_token")
    public String device_push_token;

    @SerializedName("device_os")
    public String device_os;

    @SerializedName("device_os_version")
    public String device_os_version;

    @SerializedName("device_model")
    public String device_model;

    @SerializedName("device_manufacturer")
    public String device_manufacturer;

    @SerializedName("device_lat")
    public Double device_lat;

    @SerializedName("device_lon")
    public Double device_lon;

    @SerializedName("device_size")
    public String device_size;

    public void init(Context context) {

        // Fixed in Configs, not read from the package info.
        this.device_app_version = Configs.APP_VERSION;

        // Push platform
        this.device_push_platform = "GCM";

        // Push token
        this.device_push_token = CloudMessagingHelper.getInstance().getToken(context);

        // Device details
        this.device_os = "Android";
        // SDK_INT is the API level, so this is a number, not a release name.
        this.device_os_version = String.valueOf(Build.VERSION.SDK_INT);
        this.device_model = Build.MODEL;
        this.device_manufacturer = Build.MANUFACTURER;

        // Size
        try {
            Resources resources = context.getResources();
            if (resources != null) {
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                if (displayMetrics != null) {
                    int widthDp = (int)Utils.px2dp(displayMetrics.widthPixels, displayMetrics);
                    int heightDp = (int)Utils.px2dp(displayMetrics.heightPixels, displayMetrics);
                    // Locale.US keeps a dot as the decimal separator, and %f prints six decimals.
                    // For example, 360 by 640 dp at density 2.0 gives "360; 640; d=2.000000". The
                    // int casts drop any fraction of the dp values.
                    this.device_size = String.format(Locale.US, "%d; %d; d=%f", widthDp, heightDp, displayMetrics.density);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Location
        Location lastLocation = LocationManagerUtils.getInstance().getLastLocation();
        // With no known location, device_lat and device_lon stay null.
        if(lastLocation != null) {
            this.device_lat = lastLocation.getLatitude();
            this.device_lon = lastLocation.getLongitude();
        }
    }
}
