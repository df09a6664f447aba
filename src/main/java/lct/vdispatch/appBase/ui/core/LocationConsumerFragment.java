/*
 * Fragment counterpart of the location consumer activity. It builds a LocationConsumerHelper from
 * its host activity, requests updates on start and resume, stops them on stop, and forwards helper
 * callbacks to empty hooks for subclasses. The helper is disposed by whichever of onDestroyView,
 * onDestroy or onDetach runs first. The later calls find the field null and do nothing, and a
 * start after onDestroyView builds a fresh helper.
 */
package lct.vdispatch.appBase.ui.core;

import android.content.Context;
import android.location.Location;

import lct.vdispatch.appBase.utils.LocationConsumerHelper;

public class LocationConsumerFragment extends BaseLCSFragment
{
	private LocationConsumerHelper mLocationConsumerHelper;


	@Override
	public void onAttach( Context context )
	{
		super.onAttach( context );
		createLocationConsumerHelper();
	}

	@Override
	public void onDetach()
	{
		destroyLocationConsumerHelper();
		super.onDetach();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		startRequestUpdateLocation();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		startRequestUpdateLocation();
	}

	@Override
	public void onStop()
	{
		stopRequestUpdateLocation();
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		destroyLocationConsumerHelper();

		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		destroyLocationConsumerHelper();
		super.onDestroy();
	}

	// private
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

	private void destroyLocationConsumerHelper()
	{
		if (mLocationConsumerHelper != null) {
			mLocationConsumerHelper.dispose();
			mLocationConsumerHelper = null;
		}
	}

	private void createLocationConsumerHelper()
	{
		// Skipped while no activity is attached; startRequestUpdateLocation retries the creation
		// later. Unlike in the activity, the callbacks are not filtered by a finishing check.
		if (mLocationConsumerHelper == null && getActivity() != null) {
			mLocationConsumerHelper = new LocationConsumerHelper( getActivity(), new LocationConsumerHelper.LocationConsumerCallback() {
				@Override
				public void onLocationChanged( LocationConsumerHelper helper, Location location )
				{
					LocationConsumerFragment.this.onLocationChanged( location );
				}

				@Override
				public void onLocationDeny( LocationConsumerHelper helper )
				{
					LocationConsumerFragment.this.onLocationDeny();
				}
			} );
		}
	}

	// protected
	protected void onLocationChanged( Location location )
	{
	}

	/**
	 * Does nothing by default; subclasses decide how to react to a denial.
	 */
	protected void onLocationDeny()
	{
	}
}
