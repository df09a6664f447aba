/*
 * Shows a map centred on the device's last known position and polls the server for cars near it,
 * drawing one marker per car. onCreate resolves the driver from the "driver.id" extra, requests
 * the map asynchronously and starts loadNearCars. Each response or failure schedules the next load
 * through a handler message, so polling continues until the activity is finishing or destroyed.
 * The map callbacks and location changes both redraw markers and move the camera. Each helper
 * returns early while the map is null, so the map and the first response may arrive in either
 * order.
 */
package lct.vdispatch.appBase.ui.activities.currentLocation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvNearCarsResponseModel;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.core.LocationConsumerActivity;
import lct.vdispatch.appBase.utils.LocationManagerUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CurrentLocationActivity extends LocationConsumerActivity
  implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
  private static final String TAG = "CurrentLocationActivity";

  private DriverDetails mDriver;
  private DrvNearCarsResponseModel.NearCarDetails[] mData;
  private GoogleMap mMap;
  private boolean mIsMapLoaded;
  private ArrayList<Marker> mMarkers;

  /**
   * The handler holds the activity only weakly, so a queued delayed load does not keep a closed
   * activity in memory.
   */
  private final Handler mHandler = new MyHandler(this);


  public static Intent createIntent(Activity activity, DriverDetails driver) {
    Intent intent = new Intent(activity, CurrentLocationActivity.class);
    intent.putExtra("driver.id", driver.getId());
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      Intent intent = getIntent();
      // A missing extra reads as id 0. Any lookup failure leaves mDriver null, and the activity
      // then closes before setting its layout.
      long driverId = intent.getLongExtra("driver.id", 0);
      mDriver = getRealmForView().where(DriverDetails.class).equalTo("id", driverId).findFirst();
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (mDriver == null) {
      finish();
      return;
    }

    setContentView(R.layout.activity_current_location);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
      .findFragmentById(R.id.map);
    // Both are reset before the async map request, so updateMarkers and updateMapCameraLocation
    // skip their map work until onMapReady assigns mMap.
    mMap = null;
    mIsMapLoaded = false;
    mapFragment.getMapAsync(this);

    loadNearCars();
  }

  @Override
  protected void onDestroy() {
    if (mDriver != null) {
      // Detaches every change listener on the Realm object before dropping the reference.
      mDriver.removeAllChangeListeners();
      mDriver = null;
    }

    // Dropping queued load messages ends the polling loop. A request already in flight checks
    // isActivityFinishingOrDestroyed itself before scheduling another.
    mHandler.removeMessages(MyHandler.MSG_LOAD_NEAR_CAR);

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int idx = item.getItemId();
    if (idx == android.R.id.home) {
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;

    // The my-location layer is enabled only when fine or coarse location permission is already
    // granted; no permission is requested here.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      mMap.setMyLocationEnabled(true);
    }

    mIsMapLoaded = false;
    mMap.setOnMapLoadedCallback(this);

    // Draws markers for data that arrived before the map was ready.
    updateMarkers();
    updateMapCameraLocation();
  }

  @Override
  public void onMapLoaded() {
    mIsMapLoaded = true;

    updateMarkers();
    updateMapCameraLocation();
  }

  @Override
  protected void onLocationChanged(Location location) {
    super.onLocationChanged(location);

    updateMapCameraLocation();
  }

  private void updateMapCameraLocation() {
    try {
      if (mMap == null) {
        return;
      }

      // The camera follows the shared last-known position at zoom level 17. With no fix yet, the
      // camera stays where it is.
      LatLng mapLatLng = LocationManagerUtils.getInstance().getLastLatLng();
      if (mapLatLng != null) {
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mapLatLng, 17);
        mMap.moveCamera(update);
      }

      mIsMapLoaded = true;
    } catch (Throwable throwable) {
      Log.e(TAG, throwable.getMessage(), throwable);
    }
  }


  private void loadNearCars() {
    if (mDriver != null && !isActivityFinishingOrDestroyed()) {

      // Without a current position no request is sent, and the load is tried again after 3
      // seconds.
      LatLng latLon = getCurrentLatLon();
      if (latLon == null) {
        mHandler.sendEmptyMessageDelayed(MyHandler.MSG_LOAD_NEAR_CAR, 3000);
        return;
      }

      PlexsussService service = PlexsussServiceFactory.create(App.getAppContext(), mDriver);
      Call<DrvNearCarsResponseModel> call = service
        .nearCars(mDriver.getUnitNumber(), mDriver.getCompanySessionId(), latLon.latitude, latLon.longitude);

      call.enqueue(new Callback<DrvNearCarsResponseModel>() {
        @Override
        public void onResponse(Call<DrvNearCarsResponseModel> call, Response<DrvNearCarsResponseModel> response) {
          if (isActivityFinishingOrDestroyed()) {
            return;
          }

          // A null body, as Retrofit gives for a non-success status, clears the cached data, so
          // updateMarkers removes every car marker.
          if (response.body() != null) {
            mData = response.body().data;
          } else {
            mData = null;
          }
          updateMarkers();

          // check and load next
          if (mData != null && mData.length > 0) {
            mHandler.sendEmptyMessageDelayed(MyHandler.MSG_LOAD_NEAR_CAR, 20 * 1000);   // after 20s, reload data
          } else {
            mHandler.sendEmptyMessageDelayed(MyHandler.MSG_LOAD_NEAR_CAR, 10 * 1000);   // still no data, see after 10s
          }
        }

        @Override
        public void onFailure(Call<DrvNearCarsResponseModel> call, Throwable t) {
          t.printStackTrace();

          // continue load data
          if (isActivityFinishingOrDestroyed()) {
            return;
          }
          mHandler.sendEmptyMessageDelayed(MyHandler.MSG_LOAD_NEAR_CAR, 10 * 1000);   // retry after 10s
        }
      });

    }
  }

  /**
   * Each call with a map first removes the markers it added before, so repeated calls do not stack
   * duplicates. With null data the map is left without car markers.
   */
  private void updateMarkers() {
    if (mMap == null) {
      return;
    }

    try {
      if (mMarkers != null) {
        for (Marker marker : mMarkers) {
          marker.remove();
        }
        mMarkers.clear();
      }

      if (mData == null) {
        return;
      }

      if (mMarkers == null) {
        mMarkers = new ArrayList<>();
      }

      // Adds one marker per returned car at its Lat/Lon, using the near-car icon, and keeps it for
      // removal on the next call.
      for (DrvNearCarsResponseModel.NearCarDetails item : mData) {
        MarkerOptions options = new MarkerOptions()
          .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_car_near))
          .position(new LatLng(item.Lat, item.Lon));
        Marker marker = mMap.addMarker(options);
        mMarkers.add(marker);
      }
    } catch (Throwable throwable) {
      // A failure while drawing is only logged, leaving whatever markers were already added on the
      // map.
      throwable.printStackTrace();
    }
  }

  private static class MyHandler extends Handler {
    private WeakReference<CurrentLocationActivity> mWeakOwner;

    private static final int MSG_LOAD_NEAR_CAR = 1000;

    MyHandler(CurrentLocationActivity owner) {
      mWeakOwner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      // The activity is null once it has been collected; the message is then dropped and polling
      // stops.
      CurrentLocationActivity activity = mWeakOwner.get();
      switch (msg.what) {
        case MSG_LOAD_NEAR_CAR:
          if (activity != null) {
            activity.loadNearCars();
          }
          break;
        default:
          // do nothing
      }
    }
  }
}
