/*
 * Wraps fused location updates for one consumer and forwards each new fix to a
 * LocationConsumerCallback. The caller's start/stop calls only set a "requested" flag. The real
 * subscription is made or removed whenever that flag, the location permission (via EventBus
 * messages) or the location providers (via a PROVIDERS_CHANGED broadcast) change. Each fix is kept
 * locally and in the process-wide LocationManagerUtils before the callback runs. The broadcast
 * receiver and the location callback hold this helper only weakly. dispose() must still be called
 * to leave the event bus and unregister the receiver.
 */
package lct.vdispatch.appBase.utils;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.messages.LocationPermissionChangedMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocationConsumerHelper {

    private static final String TAG = "LocationConsumerHelper";
    /**
     * The receiver is registered with the context in the constructor and unregistered by
     * dispose(). Its weak reference means a pending broadcast alone does not keep this helper
     * reachable.
     */
    private final MyLocationServiceListenerBroadcastReceiver mLocationServiceListener = new MyLocationServiceListenerBroadcastReceiver(
        new WeakReference<>(this));
    private final LocationConsumerCallback mCallback;
    /**
     * This is the caller's intent, not the subscription state; a non-null mLocationCallback marks
     * an active subscription. Losing permission or the provider keeps this flag set, so updates
     * resume on their own when access returns.
     */
    private boolean mRequestingLocationUpdates;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private MyLocationCallback mLocationCallback = null;
    private LocationRequest mLocationRequest;
    private Location mCurrentLocation;
    private final Context mContext;
    private boolean mDisposed;

    //#region setup consumer request

    public LocationConsumerHelper(@NonNull Context context, @NonNull LocationConsumerCallback callback) {
        mCallback = callback;
        mContext = context;
        mLocationServiceListener.setup(context);

        // The default bus keeps this subscriber registered until dispose() unregisters it.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationPermissionChanged(LocationPermissionChangedMessage message) {

        // A denial removes any active subscription but keeps the flag. When permission returns,
        // updates restart only if the caller still wants them.
        if (Utils.isLocationDeny(mContext)) {
            stopLocationUpdates();
        } else if (mRequestingLocationUpdates) {
            startLocationUpdatesIfRequested();
        }
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // The setting is clamped to 1–10 seconds. For example, 500 ms becomes 1000, 30000 becomes
        // 10000, and 4000 stays 4000 with a fastest interval of 2000.
        final long initUpdateInterval = Math.max(1000, Math.min(10000, AppSettings.getInstance().getUpdateLocationDuration()));
        final long fastestInterval = initUpdateInterval / 2;
        mLocationRequest.setInterval(initUpdateInterval);
        mLocationRequest.setFastestInterval(fastestInterval);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * The request is read only when a new subscription is created. Set it before starting, or stop
     * and start again, for it to take effect.
     */
    public void setLocationRequest(LocationRequest locationRequest) {
        mLocationRequest = locationRequest;
    }
    //#endregion

    //#region start/stop request

    public void startRequestUpdateLocation() {
        // Repeated calls while already requested do nothing, so a second start never creates a
        // second subscription.
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;
            startLocationUpdatesIfRequested();
        }
    }

    public void stopRequestUpdateLocation() {
        if (mRequestingLocationUpdates) {
            mRequestingLocationUpdates = false;
            stopLocationUpdates();
        }
    }
    //#endregion

    //#region start/stop update location

    @SuppressLint("MissingPermission")
    private void startLocationUpdatesIfRequested() {
        try {
            if (!mDisposed && mRequestingLocationUpdates) {
                // When permission is denied, the consumer is told instead of subscribing, and the
                // flag stays set so a later permission message can retry.
                if (Utils.isLocationDeny(mContext)) {
                    raiseOnLocationDeny();
                } else {
                    if (mFusedLocationProviderClient == null) {
                        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
                    }
                    // A non-null callback means updates are already flowing. This guard stops
                    // duplicate subscriptions when the receiver and permission message both call
                    // in.
                    if (mLocationCallback == null) {
                        if (mLocationRequest == null) {
                            createLocationRequest();
                        }
                        final MyLocationCallback locationCallback = new MyLocationCallback(
                                new WeakReference<LocationConsumerHelper>(this));
                        // Updates are delivered on the main looper, so location state and consumer
                        // callbacks are only touched on the main thread. The callback field is set
                        // only after the request call returns, so a throw leaves it null and a
                        // later call retries.
                        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback,
                                Looper.getMainLooper());
                        mLocationCallback = locationCallback;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }

    private void stopLocationUpdates() {
        try {
            // Clearing the callback lets the next start subscribe again. The client object is kept
            // for reuse.
            if (mFusedLocationProviderClient != null && mLocationCallback != null) {
                mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
                mLocationCallback = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "exception", e);
        }
    }
    //#endregion

    public Location getCurrentLocation() {
        // Before this helper has received its own fix, it falls back to the shared last location,
        // which any helper instance may have written. The result is null if none exists.
        if (mCurrentLocation != null)
        {
            return mCurrentLocation;
        }
        return LocationManagerUtils.getInstance().getLastLocation();
    }

    public LatLng getCurrentLatLon() {
        if (mCurrentLocation != null)
        {
            return new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        }
        return LocationManagerUtils.getInstance().getLastLatLng();
    }

    private void raiseOnLocationChanged(Location location) {
        // The callback is read once into a local, so the check and the call use the same value.
        final LocationConsumerCallback callback = mCallback;
        if (!mDisposed && callback != null) {
            callback.onLocationChanged(this, location);
        }
    }

    private void raiseOnLocationDeny() {
        final LocationConsumerCallback callback = mCallback;
        if (!mDisposed && callback != null) {
            callback.onLocationDeny(this);
        }
    }

    /**
     * Marks disposed first so the start path and both raise methods become no-ops. Then it leaves
     * the event bus, unregisters the receiver and removes the updates.
     */
    public void dispose() {
        mDisposed = true;
        EventBus.getDefault().unregister(this);
        // dispose current receiver
        mLocationServiceListener.setup(null);
        // A subscription only exists while the requested flag is set, so clearing the flag here
        // also removes any live updates.
        stopRequestUpdateLocation();
    }

    //#region location manager events

    private void onLocationChanged(Location location) {
        // A null fix is ignored, so the previous location stays current.
        if (location == null) {
            return;
        }
        mCurrentLocation = location;
        // The shared store lets other code read the latest fix without holding this helper.
        LocationManagerUtils.getInstance().setLastLocation(location);
        raiseOnLocationChanged(location);
    }
    //#endregion

    private static class MyLocationServiceListenerBroadcastReceiver extends
                                                                   BroadcastReceiver {

        private final WeakReference<LocationConsumerHelper> mWeakOwner;
        /**
         * This is the broadcast for location providers being switched on or off.
         */
        private final IntentFilter mIntentFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private Context mContext;

        /* constructor */
        MyLocationServiceListenerBroadcastReceiver(WeakReference<LocationConsumerHelper> weakOwner) {
            mWeakOwner = weakOwner;
        }

        //#region override

        @Override
        public void onReceive(Context context, Intent intent) {// LOCATION_PROVIDERS_CHANGED_ACTION
            // The owner may already be garbage-collected. Then the broadcast is dropped.
            final LocationConsumerHelper owner = mWeakOwner.get();
            if (owner == null) {
                return;
            }

            // if receiver not attach to ui looper -> post to ui looper
            if (Looper.myLooper() == mHandler.getLooper()) {
                // A disabled service stops updates and reports a deny but keeps the requested
                // flag, so switching the service back on restarts updates through the other
                // branch.
                if (Utils.isLocationServiceEnabled(mContext)) {
                    owner.startLocationUpdatesIfRequested();
                } else {
                    owner.stopLocationUpdates();
                    owner.raiseOnLocationDeny();
                }
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The weak reference is read again because the owner may have been
                        // collected between posting and running.
                        final LocationConsumerHelper owner = mWeakOwner.get();
                        if (owner == null) {
                            return;
                        }

                        if (Utils.isLocationServiceEnabled(mContext)) {
                            owner.startLocationUpdatesIfRequested();
                        } else {
                            owner.stopLocationUpdates();
                            owner.raiseOnLocationDeny();
                        }
                    }

                });

            }
        }
        //#endregion

        void setup(Context context) {
            // Setting the same context again does nothing, which avoids registering the receiver
            // twice.
            if (mContext == context) {
                return;
            }

            if (mContext != null) {
                try {
                    // Unregister failures, such as the receiver not being registered, are printed
                    // and ignored so the new context can still be set.
                    mContext.unregisterReceiver(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mContext = null;
            }
            mContext = context;

            if (context != null) {
                try {
                    // Registration failures are printed only, leaving the context stored but no
                    // broadcasts arriving.
                    context.registerReceiver(this, mIntentFilter);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Both methods are called on the main thread, only while the helper is not disposed.
     */
    public interface LocationConsumerCallback {

        void onLocationChanged(LocationConsumerHelper consumer, Location location);

        void onLocationDeny(LocationConsumerHelper consumer);
    }

    private static class MyLocationCallback extends LocationCallback {

        private final WeakReference<LocationConsumerHelper> mWeakOwner;

        MyLocationCallback(WeakReference<LocationConsumerHelper> weakOwner) {
            mWeakOwner = weakOwner;
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            final LocationConsumerHelper owner = mWeakOwner.get();
            if (owner != null) {
                // getLastLocation() can be null; onLocationChanged ignores it.
                owner.onLocationChanged(locationResult.getLastLocation());
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability availabilityResult) {
            // Only "unavailable" reports are examined; "available" reports are ignored.
            if (!availabilityResult.isLocationAvailable()) {
                final LocationConsumerHelper owner = mWeakOwner.get();
                if (owner == null) {
                    return;
                }

                // location permission is denied
                if (Utils.isLocationDeny(owner.mContext)) {
                    // location service is enable
                    if (Utils.isLocationServiceEnabled(owner.mContext)) {
                        // A deny is raised here only for a permission loss while the service is
                        // on. A switched-off service is already reported by the providers-changed
                        // receiver.
                        owner.raiseOnLocationDeny();
                    }
                }
            }
        }
    }
}
