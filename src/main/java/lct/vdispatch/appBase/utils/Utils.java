/*
 * Static Android helpers for closing resources, location and network checks, unit conversion and
 * starting system screens. Helpers that start activities go through startSafely, so a device with
 * no matching handler does nothing instead of throwing.
 */
package lct.vdispatch.appBase.utils;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import java.io.Closeable;

public class Utils {

    private Utils() {
    }

    /**
     * Accepts null and swallows every Throwable from close, so it fits in cleanup paths where a
     * second error must not escape.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    public static LatLng createLatLng(Double lat, Double lon) {
        // Null is returned if either coordinate is missing, never a half-filled point.
        if (lat == null || lon == null) {
            return null;
        }
        return new LatLng(lat, lon);
    }

    /** True when neither the fine nor the coarse location permission is granted. */
    public static boolean isLocationDeny(Context context) {
        // True only when both permissions are refused. Holding coarse alone already counts as
        // allowed.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or the network provider is enough. A missing LocationManager counts as
        // disabled.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean checkInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Any exception from the Play services check is treated as unavailable instead of
            // being passed on.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Throwable e) {
            return false;
        }
    }

    public static float dp2Px(float dp, Context context) {
        // Scales by display density. For example, 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float px2dp(int px, DisplayMetrics displayMetrics) {
        // The inverse of dp2Px, without rounding: 32 px at density 2.0 gives 16.
        return px / displayMetrics.density;
    }

    public static int convertSpToPixels(int sp, Context context) {
        // Uses the font scale and rounds to whole pixels. For example, 14 sp at a scale of 1.5
        // gives 21.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    /** Brings the app back as the launcher icon would. */
    public static PendingIntent createResumePendingAppIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // If the package has no launch intent, an empty Intent is used so the PendingIntent can
        // still be built.
        if (intent == null) {
            intent = new Intent();
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // With request code 0 and FLAG_UPDATE_CURRENT, each call reuses one PendingIntent and
        // refreshes its extras. FLAG_IMMUTABLE stops other apps from changing the intent.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void openPhoneScreen(Activity activity, String phone) {
        if (activity == null || TextUtils.isEmpty(phone)) {
            return;
        }
        // ACTION_DIAL only fills in the dialer; the user still has to place the call.
        startSafely(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void openSettingApp(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK is set because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startSafely(context, intent);
    }

    public static void openAppOnMarket(Activity activity) {
        if (activity == null) {
            return;
        }
        String packageName = activity.getPackageName();
        // The Play Store's market scheme is tried first. The web page is the fallback when no app
        // handles that scheme.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startSafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static void startSafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
