/*
 * Base activity that keeps one lazily built LocationConsumerHelper and passes its callbacks to
 * overridable hooks. Updates are requested in onStart and again in onResume and stopped in onStop.
 * The helper is disposed only in onDestroy, so it survives stop/start cycles. A location denial
 * opens the location-not-found screen, whether it comes from the helper callback, the check on
 * each resume or a location permission result. A result that is not a denial is broadcast on the
 * default EventBus instead.
 */
package lct.vdispatch.appBase.ui.core;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import lct.vdispatch.appBase.messages.LocationPermissionChangedMessage;
import lct.vdispatch.appBase.ui.activities.locationNotFound.LocationNotFoundActivity;
import lct.vdispatch.appBase.utils.LocationConsumerHelper;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class LocationConsumerActivity extends BaseLCSActivity
{
	/**
	 * Null before the first onStart and after onDestroy; the public getters fall back to
	 * LocationManagerUtils in those windows.
	 */
	private LocationConsumerHelper mLocationConsumerHelper;

	@Override
	protected void onStart()
	{
		super.onStart();
		startRequestUpdateLocation();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		startRequestUpdateLocation();

		// Re-checked on every resume, so a denial that onLocationDeny ignored while the activity
		// was not resumed still leads to the screen once it returns.
		if (Utils.isLocationDeny( this )) {
			openLocationNotFoundScreen();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		stopRequestUpdateLocation();
	}

	@Override
	protected void onDestroy()
	{
		// Disposed before super.onDestroy and nulled, so a later getter call takes the fallback
		// path instead of reaching a disposed helper.
		if (mLocationConsumerHelper != null) {
			mLocationConsumerHelper.dispose();
			mLocationConsumerHelper = null;
		}

		super.onDestroy();
	}

	// protected
	protected void onLocationChanged( Location location )
	{
	}

	/**
	 * Denials reported while not resumed are dropped here; the check in onResume covers them.
	 */
	protected void onLocationDeny()
	{
		if (isActivityResumed()) {
			openLocationNotFoundScreen();
		}
	}

	// private
	private void openLocationNotFoundScreen()
	{
		try {
			// the location-not-found screen must not open itself again
			if (!(this instanceof LocationNotFoundActivity)) {
				startActivity( new Intent( this, LocationNotFoundActivity.class ) );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startRequestUpdateLocation()
	{
		createLocationConsumerHelper();
		if (mLocationConsumerHelper != null) {
			mLocationConsumerHelper.startRequestUpdateLocation();
		}
	}

	private void stopRequestUpdateLocation()
	{
		if (mLocationConsumerHelper != null) {
			mLocationConsumerHelper.stopRequestUpdateLocation();
		}
	}

	/**
	 * Builds the helper once, and the start requests from both onStart and onResume reuse it. The
	 * callbacks drop events once the activity is finishing, so subclasses do not react during
	 * teardown.
	 */
	private void createLocationConsumerHelper()
	{
		if (mLocationConsumerHelper == null) {
			mLocationConsumerHelper = new LocationConsumerHelper( this, new LocationConsumerHelper.LocationConsumerCallback() {
				@Override
				public void onLocationChanged( LocationConsumerHelper helper, Location location )
				{
					if (!isFinishing()) {
						LocationConsumerActivity.this.onLocationChanged( location );
					}
				}

				@Override
				public void onLocationDeny( LocationConsumerHelper helper )
				{	if (!isFinishing())
					LocationConsumerActivity.this.onLocationDeny();
				}
			} );
		}
	}

	// public

	public Location getCurrentLocation()
	{
		if (mLocationConsumerHelper != null) {
			return mLocationConsumerHelper.getCurrentLocation();
		}

		// Fallback to the last known location
		return LocationManagerUtils.getInstance().getLastLocation();
	}

	public LatLng getCurrentLatLon()
	{
		if (mLocationConsumerHelper != null) {
			return mLocationConsumerHelper.getCurrentLatLon();
		}

		// Fallback to the last known location
		return LocationManagerUtils.getInstance().getLastLatLng();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		// The first matching entry is handled, so a request for both fine and coarse runs the
		// check once.
		for (String permission : permissions) {
			if (TextUtils.equals( permission, Manifest.permission.ACCESS_FINE_LOCATION )
					|| TextUtils.equals( permission, Manifest.permission.ACCESS_COARSE_LOCATION )) {

				if (Utils.isLocationDeny( this )) {
					openLocationNotFoundScreen();
				}
				else {
					// The result was not a denial, so the shared
					// LocationPermissionChangedMessage.instance is posted for any subscriber to
					// react.
					EventBus.getDefault()
							.post( LocationPermissionChangedMessage.instance );
				}
				break;
			}
		}
	}
}
