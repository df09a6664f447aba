/*
 * A blocking screen shown while the app cannot get a location. It checks again on every resume and
 * on every location update, and finishes as soon as a permission is held and a provider is on.
 */
package lct.vdispatch.appBase.ui.activities.locationNotFound;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.ui.core.LocationConsumerActivity;
import lct.vdispatch.appBase.utils.Utils;

/**
 * Says that the app needs location, asks for the permission and offers the system settings. It
 * closes itself once location works.
 */
public class LocationNotFoundActivity extends LocationConsumerActivity {
    private static final int REQUEST_LOCATION_PERMISSION = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_not_found_activity);
        // The permission is requested right away only when neither location permission is granted.
        // If either one is already granted, the screen waits for the provider to be switched on.
        if (Utils.isLocationDeny(this)) {
            requestLocationPermission(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the permission prompt or from a settings screen resumes the activity.
        // That makes this the point where a grant or a switched-on provider is first seen.
        finishIfLocationWorks();
    }

    @Override
    protected void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        finishIfLocationWorks();
    }

    private void finishIfLocationWorks() {
        // Both conditions are needed: a granted permission with GPS and network off still keeps
        // the screen open, and so does the reverse.
        if (!Utils.isLocationDeny(this) && Utils.isLocationServiceEnabled(this)) {
            finish();
        }
    }

    /**
     * The View parameter lets a click handler call this directly; onCreate passes null because it
     * does not use the view.
     */
    public void requestLocationPermission(View view) {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    public void btnAppSettings_Clicked(View view) {
        Utils.openSettingApp(this);
    }

    public void btnLocationSettings_Clicked(View view) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onBackPressed() {
        // The screen beneath would open this one again while location is off.
        App.finishAllActivities(this);
    }
}
