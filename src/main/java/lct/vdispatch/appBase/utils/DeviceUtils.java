/*
 * Provides a device identifier and a per-install identifier, each cached in a static field and
 * stored in private shared preferences, so later calls and later launches return the same value.
 * getDeviceID tries the stored value, then the telephony device id, then ANDROID_ID, and last
 * falls back to getInstallID, which creates a random UUID-based id once.
 */
package lct.vdispatch.appBase.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

import lct.vdispatch.appBase.App;

public class DeviceUtils {
    /**
     * Preference keys; changing them loses the stored identifiers.
     */
    private static final String INSTALL_ID_KEY = "K-0";
    private static final String DEVICE_ID_KEY = "K-1";

    private static String _deviceID;
    private static String _installID;

    /**
     * Depends on telephony device id
     */
    public static String getDeviceID(Context ctx) {
        if (!TextUtils.isEmpty(_deviceID)) return _deviceID;
        if (ctx == null) {
            ctx = App.getAppContext();
        }
        SharedPreferences prefs = getSharedPreferences(ctx);
        _deviceID = prefs.getString(DEVICE_ID_KEY, null);
        if (TextUtils.isEmpty(_deviceID)) {
            try {
                TelephonyManager mgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (mgr != null) {
                    _deviceID = mgr.getDeviceId();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(_deviceID)) {
            try {
                _deviceID = Settings.Secure.getString(ctx.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(_deviceID)) {
            _deviceID = getInstallID(ctx);
        }
        // The resolved value is written back, so a telephony or ANDROID_ID result found on the
        // first run is reused from then on.
        prefs.edit().putString(DEVICE_ID_KEY, _deviceID).commit();
        return _deviceID;
    }

    public static String getInstallID(Context ctx) {
        if (_installID != null) return _installID;
        // Unlike getDeviceID, this method does not replace a null ctx.
        SharedPreferences prefs = getSharedPreferences(ctx);
        _installID = prefs.getString(INSTALL_ID_KEY, null);
        if (TextUtils.isEmpty(_installID)) {
            _installID = UUID.randomUUID().toString();
            // With the hyphens removed, the id is "isd-" followed by 32 lowercase hex characters.
            _installID = "isd-" + _installID.replace("-", "").toLowerCase();
            prefs.edit().putString(INSTALL_ID_KEY, _installID).commit();
        }
        return _installID;
    }

    private static SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences("ps-dv-uts", Context.MODE_PRIVATE);
    }
}
