/*
 * Opens turn-by-turn navigation to an address or coordinates in Google Maps or Waze. It checks
 * which of the two apps is installed. With both installed it asks the user to pick one, with one
 * it launches that app, and with neither it opens the Google Maps store page. Each launch prefers
 * the address text over coordinates, and a failed launch falls back to that app's store page.
 */
package lct.vdispatch.appBase.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.net.URLEncoder;

import lct.vdispatch.appBase.R;

public class MapAppHelper {
    private static final String PACKAGE_NAME_GOOGLE_MAPS = "com.google.android.apps.maps";
    private static final String PACKAGE_NAME_WAZE = "com.waze";

    public static void open(final Context context, final Double lat, final Double lon, final String address) {
        try
        {
            // The request is rejected only when both coordinates are null or zero and the address
            // is empty. For example, lat 0 with lon 5 passes, and so does an address with no
            // coordinates.
            if (((lat == null || lat == 0) && (lon == null || lon == 0.0))
                && TextUtils.isEmpty(address))
            {
                showAddressWrong(context);
                return;
            }

            final boolean isInstalledGoogleMaps = isPackageMayBeInstalled(context, PACKAGE_NAME_GOOGLE_MAPS);
            final boolean isInstalledWazeApp = isPackageMayBeInstalled(context, PACKAGE_NAME_WAZE);
            if (isInstalledGoogleMaps && isInstalledWazeApp) {
                new AlertDialog.Builder(context)
                    .setTitle(R.string.dlg_ask_route_navigation_app_title)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setItems(new String[]{"Google Maps", "Waze"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item order matches the array: index 0 is Google Maps and index 1 is
                            // Waze.
                            if (which == 1) {

                                openWazeApp(context, lat, lon, address);
                            } else {

                                openGoogleMapsApp(context, lat, lon, address);
                            }
                        }
                    })
                    .show();
            } else {
                if (isInstalledGoogleMaps) {
                    openGoogleMapsApp(context, lat, lon, address);
                } else if (isInstalledWazeApp) {
                    openWazeApp(context, lat, lon, address);
                } else {
                    // With neither app detected, the user is sent to install Google Maps.
                    openGooglePlayStore(context, PACKAGE_NAME_GOOGLE_MAPS);
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            // Any unexpected error shows a generic error message instead of propagating to the
            // caller.
            DialogUtils.showShortUnknownError(context, e);
        }
    }

    private static void openWazeApp(final Context context, final Double lat, final Double lon,
                                    final String address) {
        // open waze through its universal link
        try {
            // 1. https://www.waze.com/livemap?zoom=17&lat=39.924116&lon=32.837517&pin=1
            // 2. https://www.waze.com/livemap?to=ll.39.922714%2C32.835445
            // 3. https://www.waze.com/ul?ll=39.922714%2C32.835445&navigate=yes
            // 4. https://www.waze.com/ul?q=ikea&navigate=yes
            final String uri;
            // Address text takes precedence over coordinates when both are given.
            if (!TextUtils.isEmpty(address)) {
                // 4. https://www.waze.com/ul?q=ikea&navigate=yes
                uri = String.format("https://www.waze.com/ul?q=%s&navigate=yes", URLEncoder.encode(address, "utf-8"));
            } else {
                // Here the address is empty, so coordinates are required. A single null coordinate
                // is enough to reject.
                if (lat == null || lon == null) {
                    showAddressWrong(context);
                    return;
                }

                // 3. https://www.waze.com/ul?ll=39.922714%2C32.835445&navigate=yes
                uri = String.format(
                    "https://www.waze.com/ul?ll=%s,%s&navigate=yes", lat.toString(), lon.toString());
            }
            Uri addressUri = Uri.parse(uri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, addressUri);
            // Restricting the intent to Waze means that, if it cannot be launched, startActivity
            // throws and the catch opens Waze's store page.
            mapIntent.setPackage(PACKAGE_NAME_WAZE);
            context.startActivity(mapIntent);

        } catch (Throwable e) {
            openGooglePlayStore(context, PACKAGE_NAME_WAZE);
        }

    }

    private static void openGoogleMapsApp(final Context context, final Double lat, final Double lon, final String address) {
        try{
            String uri = null;
            // The coordinates are joined as "lat,lon", for example
            // "google.navigation:q=10.5,106.7".
            if (TextUtils.isEmpty(address)) {
                if (lat != null && lon != null) {
                    uri = "google.navigation:q=" + lat + "," + lon;
                }
            } else {
                uri = "google.navigation:q=" + Uri.encode(address);
            }
            // The URI is empty only when there is no address and at least one coordinate is null.
            if (TextUtils.isEmpty(uri)) {
                showAddressWrong(context);
                return;
            }

            Uri addressUri = Uri.parse(uri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, addressUri);
            mapIntent.setPackage(PACKAGE_NAME_GOOGLE_MAPS);
            context.startActivity(mapIntent);
        }  catch (Throwable e) {
            openGooglePlayStore(context, PACKAGE_NAME_GOOGLE_MAPS);
        }
    }

    private static void showAddressWrong(Context context) {
        Toast.makeText(context, R.string.dlg_ask_route_navigation_app_address_wrong, Toast.LENGTH_SHORT)
            .show();
    }

    private static void openGooglePlayStore(final Context context, final String packageName) {
        // find on google play
        try {
            // The market: scheme opens the store app. If no app handles it, the store's web page
            // is tried, and if that also fails nothing happens.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            // Play Store not installed; use browser instead
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ex2) {
                // Ignored...
            }
        }
    }
    /**
     * Only a definite not-found answer returns false. Any other error counts as installed, so the
     * launch is still tried and falls back to the store page if it fails.
     */
    private static boolean isPackageMayBeInstalled(Context context, final String packageId) {
        try {
            PackageManager manager = context.getPackageManager();
            manager.getPackageInfo(packageId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Throwable e) {
            // assume that it may be installed
            return true;
        }
    }
}
