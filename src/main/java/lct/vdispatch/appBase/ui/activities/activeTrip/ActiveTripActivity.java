/*
 * Shows one active trip to its driver: a map with pickup and drop-off markers, the current address
 * line, notes, and two action buttons whose labels and tags follow the trip's progress. The
 * activity is opened with a driver id and a trip id. It loads and watches the driver in Realm, and
 * only after that starts an async query for the trip. Every change to either object runs
 * onDriverChanged or onTripChanged, and these finish the activity as soon as the trip stops being
 * the driver's current one. A button tap carries an NT_ code from its tag into jobNotify, which
 * may first check the estimated travel time; jobNotifyAfterCheckDistance then confirms the action
 * and records it through queued Realm transactions or JobManagerHelper. The map arrives separately
 * through onMapReady and onMapLoaded, so marker and camera updates are skipped until it exists and
 * are run again once it has rendered.
 */
package lct.vdispatch.appBase.ui.activities.activeTrip;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.realm.ObjectChangeSet;
import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmResults;

import java.util.concurrent.CancellationException;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.AppSessionManager;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.RouteDistance;
import lct.vdispatch.appBase.busServices.plexsuss.JobManagerHelper;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnections;
import lct.vdispatch.appBase.busServices.plexsuss.SmsLoader;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.KeyUpData;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.functional.Function1;
import lct.vdispatch.appBase.ui.activities.signature.SignatureActivity;
import lct.vdispatch.appBase.ui.commontFragments.MicrophoneRecorderDialogFragment;
import lct.vdispatch.appBase.ui.commontFragments.SmsDialogFragment;
import lct.vdispatch.appBase.ui.core.LocationConsumerActivity;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.DoubleBackPressedToExitHelper;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.MapAppHelper;
import lct.vdispatch.appBase.utils.MicrophoneRecorder;
import lct.vdispatch.appBase.utils.StringUtils;
import lct.vdispatch.appBase.utils.Utils;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.TripStatus;

/**
 * Extends LocationConsumerActivity so that location fixes arrive through onLocationChanged, and
 * implements the two map callbacks. Most UI refreshes are guarded by the activity's lifecycle
 * state, so late Realm notifications don't touch a screen that is finishing.
 */
public class ActiveTripActivity extends LocationConsumerActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    private static final String TAG = "ActiveTripActivity";

    /**
     * Only the two ids travel in the intent, under the keys "driver.id" and "trip.id". onCreate
     * reads them back and reloads both objects from Realm, so the objects passed in must already
     * have ids.
     */
    public static Intent createIntent(Activity activity, DriverDetails driver, Trip trip) {
        Intent intent = new Intent(activity, ActiveTripActivity.class);
        intent.putExtra("driver.id", driver.getId());
        intent.putExtra("trip.id", trip.getId());
        return intent;
    }

    private final DoubleBackPressedToExitHelper mDoubleBackExitHelper = new DoubleBackPressedToExitHelper();
    private DriverDetails mDriver;
    /**
     * Kept apart from mDriver because the change listener can set mDriver to null, while the
     * transactions and the more-details dialog still need the id.
     */
    private long mDriverId;

    private String mTripId;
    private Trip mTrip;
    /**
     * Async query for the trip. It stays null until onDriverChanged first passes its checks, and
     * that null check is what keeps the query and its listener from being created twice.
     */
    private RealmResults<Trip> mTripQuery;
    /**
     * Becomes true once the async query has delivered a result, whether or not a trip was found;
     * onTripChanged does nothing before that.
     */
    private boolean mTripLoaded;

    private TextView mTvAddress;
    private Button mBtnAction1;
    private Button mBtnAction2;
    private TextView mTvNotes;
    private View mLyNoShowContainer, mLyMicroButton;

    private GoogleMap mMap;
    private Marker mFromMarker;
    private Marker mToMarker;
    /**
     * True once the map has rendered or the camera has been placed. Before that,
     * updateMapCameraLocation picks no target and only centres on the driver, since a bounds-based
     * camera update needs a laid-out map.
     */
    private boolean mIsMapLoaded;

    /**
     * Passed to MicrophoneRecorderDialogFragment.setupView and matched again in
     * onRequestPermissionsResult, so the recorder learns the outcome of its permission request.
     */
    private final static int REQUEST_CODE_PERMISSION_MICROPHONE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each of the three early exits leaves before a layout is set, so nothing after a finish
        // here may assume that views exist.
        if (this.getIntent() == null) {
            finish();
            return;
        }

        mTripId = getIntent().getStringExtra("trip.id");
        // A missing driver id reads as 0, which then fails the current-driver check below.
        mDriverId = getIntent().getLongExtra("driver.id", 0);

        mDriver = getRealmForView()
                .where(DriverDetails.class)
                .equalTo("id", mDriverId)
                .findFirst();
        // The screen serves only the current driver. A driver that is not found, or one that
        // belongs to another session, ends it.
        if (!App.isCurrentDriver(mDriver)) {
            this.finish();
            return;
        }
        if (TextUtils.isEmpty(mTripId)) {
            this.finish();
            return;
        }

        // The session is opened and push registration happens only after both ids have passed
        // their checks.
        AppSessionManager.openSession(mDriver);
        CloudMessagingHelper.getInstance().registerPushNotification(this);

        setContentView(R.layout.active_trip_activity);

        mTvAddress = findViewById(R.id.tvFromAddress);
        mTvAddress.setText(null);

        mBtnAction1 = findViewById(R.id.btnAction1);
        mBtnAction2 = findViewById(R.id.btnAction2);
        mLyMicroButton = findViewById(R.id.lyMicroButton);
        MicrophoneRecorderDialogFragment.setupView(this, mDriver, mLyMicroButton, "dialog-record-audio", REQUEST_CODE_PERMISSION_MICROPHONE);
        mTvNotes = findViewById(R.id.tvNotes);

        SupportMapFragment supportMapFragment = (SupportMapFragment) (getSupportFragmentManager().findFragmentById(R.id.map));
        // The map reference stays cleared until onMapReady supplies it; setupMarkers and
        // updateMapCameraLocation return early while it is null.
        mMap = null;
        mIsMapLoaded = false;
        supportMapFragment.getMapAsync(this);

        mLyNoShowContainer = findViewById(R.id.lyNoShowContainer);

        // When the driver object is deleted or invalidated, mDriver drops to null. onDriverChanged
        // then fails its current-driver check and closes the screen instead of reading a dead
        // Realm object.
        mDriver.addChangeListener(new RealmObjectChangeListener<RealmModel>() {
            @Override
            public void onChange(RealmModel realmModel, ObjectChangeSet objectChangeSet) {
                if (realmModel == null || !(mDriver.isValid())) {
                    mDriver = null;
                }
                ActiveTripActivity.this.onDriverChanged();
            }
        });
        // Runs the same checks once right away. onDriverChanged returns early unless the activity
        // is resumed, so the call in onResume is what reliably starts the trip query.
        onDriverChanged();

        SmsLoader.getInstance().load(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Before the first query result there is no trip to render, so the refresh waits for the
        // query listener instead.
        if (mTripLoaded) {
            onTripChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mTripLoaded) {
            onTripChanged();
        }
        // Checks again that this trip is still the driver's current one after coming back from
        // other screens, and creates the trip query on the first resume.
        onDriverChanged();

        updateStateToServer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSION_MICROPHONE) {
            MicrophoneRecorder.onRequestPermissionsResult(this);
        }
    }

    /**
     * Asks the driver's transport connection to update. Any exception is swallowed, so a
     * connection problem never interrupts resuming the screen.
     */
    private void updateStateToServer() {
        try {
            if (mDriver != null && mDriver.isValid()) {
                JobTransportConnections.get(mDriver).update();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Without both objects there is nothing to detach, so the screen simply closes.
        if (mDriver == null || mTrip == null) {
            finish();
            return;
        }

        // The ids are copied into finals because the transaction body looks the objects up again
        // in the Realm it is given.
        final long driverId = mDriver.getId();
        final String tripId = mTrip.getId();

        DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
            @Override
            public Void execute(Realm realm) throws Throwable {
                final Trip trip = realm.where(Trip.class).equalTo("id", tripId).findFirst();
                final DriverDetails driver = realm.where(DriverDetails.class).equalTo("id", driverId).findFirst();
                if (trip == null || driver == null) {
                    throw new CancellationException();
                }
                // The current trip is cleared only while it is still this trip. Otherwise the
                // CancellationException abandons the transaction and leaves the driver unchanged.
                Trip currentTrip = driver.getApp_CurrentTrip();
                if (currentTrip == null || !TextUtils.equals(currentTrip.getId(), trip.getId())) {
                    throw new CancellationException();
                }
                // set current trip id is null
                driver.setApp_CurrentTrip(null);
                // store to last tripid
                driver.setApp_LastTripId(trip.getId());
                return null;
            }

            @Override
            public void onSuccess(Realm realm, Void aVoid) {
                // Only the success callback closes the screen; on error the default handling runs
                // and the activity is not finished here.
                ActiveTripActivity.this.finish();
            }

            @Override
            public void onError(Realm realm, Void data, Throwable throwable) {
                super.onError(realm, data, throwable);
            }
        });
    }

    /**
     * Checks that this trip is still the driver's current trip, starts the trip query on first
     * use, and sets the no-show container. Every failed check and any exception finishes the
     * activity. For example, if the driver's current trip becomes a different trip id, the
     * comparison fails and the screen closes.
     */
    private void onDriverChanged() {
        try {
            // Skipped while paused. onResume calls it again, so changes made in the meantime are
            // still checked.
            if (isActivityFinishingOrDestroyed() || !isActivityResumed()) {
                return;
            }
            if (!App.isCurrentDriver(mDriver)) {
                finish();
                return;
            }
            Trip currentTrip = mDriver.getApp_CurrentTrip();
            if (currentTrip == null) {
                finish();
                return;
            }
            if (!TextUtils.equals(currentTrip.getId(), mTripId)) {
                finish();
                return;
            }

            Realm realm = this.getRealmForView();
            if (mTripQuery == null && realm != null) {
                mTripLoaded = false;
                // query trip
                mTripQuery = realm.where(Trip.class).equalTo("id", mTripId).findAllAsync();
                mTripQuery.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Trip>>() {
                    @Override
                    public void onChange(RealmResults<Trip> trips, OrderedCollectionChangeSet changeSet) {
                        mTripLoaded = true;
                        mTrip = trips.first(null);
                        onTripChanged();
                    }
                });
                // Handles a result that is already available when the listener is attached, so the
                // first render doesn't wait for a later change.
                if (mTripQuery.isLoaded()) {
                    mTripLoaded = true;
                    mTrip = mTripQuery.first(null);
                    onTripChanged();
                }
            }
            if (mLyNoShowContainer != null) {
                // Visible when the driver's no-show setting is true or unset; only an explicit
                // false hides the container.
                mLyNoShowContainer.setVisibility(!BoolUtils.isTrueOrNull(mDriver.isAllowNoShow()) ? View.GONE : View.VISIBLE);
            }
        } catch (Exception ex) {
            // Any failure while reading the driver, such as an invalidated object, closes the
            // screen instead of leaving it half updated.
            finish();
        }
    }

    /**
     * Rebuilds the screen from mTrip: the address line, both action buttons with their NT_ tags,
     * the notes, the markers and the camera, and then reacts to the trip status. It runs from the
     * query listener and again from onStart and onResume, so each step must be repeatable; markers
     * are reused, not added again.
     */
    private void onTripChanged() {
        // Started or resumed is enough here, so the views are refreshed as soon as the screen is
        // visible again.
        if (isActivityFinishingOrDestroyed() || !this.isActivityStartedOrResumed()) {
            return;
        }
        if (mDriver == null || mTripQuery == null || !mTripLoaded) {
            return;
        }
        try {
            // An empty query result means the trip was removed, so the screen closes.
            if (mTrip == null) {
                finish();
                return;
            }

            if (mTvAddress != null) {
                // Address
                mTvAddress.setText(mTrip.getFromAddress());
                // Buttons
                Long pickupAt = mTrip.getApp_PickupAt();
                String address;
                // The pickup timestamp splits the trip into two phases. After pickup, the buttons
                // offer signature and end trip and the line shows the drop-off. Before pickup,
                // they offer arrival and pickup and the line shows the pickup address.
                if (pickupAt != null) {
                    // Already picked up
                    mBtnAction1.setTag(NT_SIGNATURE);
                    mBtnAction1.setText(R.string.btn_signature);
                    // Signature stays offered until the trip is signed.
                    mBtnAction1.setVisibility(mTrip.isSigned() ? View.GONE : View.VISIBLE);

                    // End trip goes through the confirmation dialog when the driver's PsgApp2016
                    // flag is false or unset, or when asking for end trip is enabled and no end
                    // time is recorded yet. Otherwise it goes straight to payment. Example: flag
                    // true, asking enabled and an end time already recorded gives NT_PAYMENT.
                    boolean isEndTrip = BoolUtils.isFalseOrNull(mDriver.getSupportPsgApp2016())
                            || (mDriver.isEnableAskForEndTrip() && mTrip.getApp_EndTripAt() == null);

                    mBtnAction2.setText(R.string.btn_end_trip);
                    if (isEndTrip) {
                        mBtnAction2.setTag(NT_ASK_END_TRIP);
                    } else {
                        mBtnAction2.setTag(NT_PAYMENT);
                    }
                    // To
                    address = StringUtils.trim(mTrip.getToAddress());
                    if (TextUtils.isEmpty(address)) {
                        // Example: a drop-off of "  5 Oak Ave " is trimmed and formatted with ": 5
                        // Oak Ave"; a blank drop-off gives the not-provided text instead.
                        address = getString(R.string.trip_drop_off_is_not_provided);
                    } else {
                        address = getString(R.string.trip_drop_off_fmt, ": " + address);
                    }
                } else {
                    // Not picked up yet
                    address = StringUtils.trim(mTrip.getFromAddress());
                    if (TextUtils.isEmpty(address)) {
                        // Falls back to the trip's short description when no pickup address is
                        // set.
                        address = mTrip.getShortDesc();
                    }
                    address = getString(R.string.trip_pickup_fmt, ": " + address);
                    // Once arrival at pickup has been recorded, only the pickup button remains.
                    if (mTrip.getApp_AtPickupAt() != null) {
                        mBtnAction1.setVisibility(View.GONE);
                        mBtnAction2.setText(R.string.btn_pickup);

                        mBtnAction2.setTag(NT_PICKUP);
                    } else {
                        mBtnAction1.setVisibility(View.VISIBLE);
                        mBtnAction1.setText(R.string.btn_at_pickup);
                        mBtnAction2.setText(R.string.btn_pickup);

                        mBtnAction1.setTag(NT_AT_PICKUP_LOCATION);
                        mBtnAction2.setTag(NT_PICKUP);
                    }
                }
                mTvAddress.setText(address);
                // Notes
                String notes = mTrip.getNotes();
                // Notes are wrapped in the format string only when present; empty or null notes
                // are set as they are.
                if (!TextUtils.isEmpty(notes)) {
                    notes = getString(R.string.trip_notes_fmt, notes);
                }
                mTvNotes.setText(notes);
                // Markers and camera follow the same phase: they point at the pickup before pickup
                // and at the drop-off after it.
                setupMarkers();

                updateMapCameraLocation();
            }
            // check trip status
            switch (mTrip.getStatus()) {
                // For any completed status, the screen closes if everything has been closed;
                // otherwise it shows the payment tracking dialog.
                case TripStatus.Completed_By_Driver:
                case TripStatus.Completed_By_Passenger:
                case TripStatus.Completed: {
                    Long closeAllAt = mTrip.getApp_ClosedAllAt();
                    if (closeAllAt != null) {
                        // The close is posted with a 500 ms delay instead of finishing inline, and
                        // the return skips the payment dialog.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ActiveTripActivity.this.finish();
                                } catch (Exception ex) {
                                    Log.e(TAG, ex.getMessage(), ex);

                                }
                            }
                        }, 500);
                        return;
                    }
                    // The dialog is shown only while resumed, because this method also runs from
                    // onStart.
                    if (!isActivityResumed()) {
                        return;
                    }
                    FragmentManager fm = getSupportFragmentManager();
                    // Looking up the tag keeps repeated refreshes from stacking several payment
                    // dialogs.
                    if (fm.findFragmentByTag("tracking-payments") == null) {
                        TrackingPaymentDialogFragment.create(mDriver, mTrip).show(fm, "tracking-payments");
                    }
                    break;
                }
                default: {
                    // For any other status, a trip that the server can assign to drivers is no
                    // longer this driver's active job, so the screen closes.
                    if (mTrip.canServerAssignToDrivers()) {
                        finish();
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before the references are dropped, so later Realm notifications
        // cannot call back into a destroyed activity.
        if (mTripQuery != null) {
            mTripQuery.removeAllChangeListeners();
            mTripQuery = null;
        }
        if (mTrip != null) {
            mTrip.removeAllChangeListeners();
            mTrip = null;
        }
        if (mDriver != null) {
            mDriver.removeAllChangeListeners();
            mDriver = null;
        }
        mTripLoaded = false;

        mMap = null;
        mIsMapLoaded = false;
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The my-location layer is enabled only when one of the location permissions is already
        // granted; no permission is requested here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }
        // Marks the map as not yet rendered and waits for onMapLoaded, which runs markers and
        // camera again once loading is done.
        mIsMapLoaded = false;
        mMap.setOnMapLoadedCallback(this);
    }

    /**
     * Places the pickup and drop-off markers. Each is created on first use and moved afterwards,
     * so repeated calls from onTripChanged and onMapLoaded keep at most one marker of each kind. A
     * side whose coordinates Utils.createLatLng cannot build is hidden, not removed, so it shows
     * again if coordinates arrive later.
     */
    private void setupMarkers() {
        if (mTrip == null || mMap == null) {
            return;
        }
        try {
            // From
            {
                LatLng fromLatLon = Utils.createLatLng(mTrip.getFromLat(), mTrip.getFromLon());
                if (fromLatLon != null) {
                    if (mFromMarker == null) {
                        MarkerOptions fromOptions = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon3))
                                .snippet(getString(R.string.marker_pickup_address))
                                .position(fromLatLon)
                                .visible(true);
                        mFromMarker = mMap.addMarker(fromOptions);
                    } else {
                        mFromMarker.setPosition(fromLatLon);
                        mFromMarker.setVisible(true);
                    }
                    // The title is refreshed on every call, so address edits show in the marker's
                    // info window.
                    mFromMarker.setTitle(mTrip.getFromAddress());
                } else {
                    if (mFromMarker != null) {
                        mFromMarker.setVisible(false);
                    }
                }
            }

            // To
            {
                LatLng toLatLon = Utils.createLatLng(mTrip.getToLat(), mTrip.getToLon());
                if (toLatLon != null) {
                    if (mToMarker == null) {
                        MarkerOptions toOptions = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon2))
                                .snippet(getString(R.string.marker_drop_off_address))
                                .position(toLatLon)
                                .visible(true);
                        mToMarker = mMap.addMarker(toOptions);
                    } else {
                        mToMarker.setPosition(toLatLon);
                        mToMarker.setVisible(true);
                    }
                    mToMarker.setTitle(mTrip.getToAddress());
                } else {
                    if (mToMarker != null) {
                        mToMarker.setVisible(false);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Fits the camera to the current phase's target plus the driver's last known position, padded
     * by 70 dp. With no target it only moves to the driver's position, and with neither it leaves
     * the camera where it is.
     */
    private void updateMapCameraLocation() {
        try {
            if (mTrip == null || mMap == null) {
                return;
            }
            LatLng myLatLng = LocationManagerUtils.getInstance().getLastLatLng();

            LatLngBounds.Builder bounds = null;
            LatLng loc = null;
            // A target is chosen only after the map has rendered; before that the camera just
            // follows the driver.
            if (mIsMapLoaded) {
                // Before pickup the target is the pickup point; after pickup it is the drop-off
                // point.
                if (mTrip.getApp_PickupAt() == null) {
                    loc = Utils.createLatLng(mTrip.getFromLat(), mTrip.getFromLon());
                } else {
                    loc = Utils.createLatLng(mTrip.getToLat(), mTrip.getToLon());
                }
            }

            if (loc != null) {
                // Example: with a target and a driver position, the bounds span both points; with
                // only the target, the bounds collapse to that single point.
                bounds = new LatLngBounds.Builder();
                bounds.include(loc);
                if (myLatLng != null) {
                    bounds.include(myLatLng);
                }
                // Padding is converted from dp to pixels, so the margin looks the same on screens
                // of different density.
                int padding = (int) Utils.dp2Px(70, this);
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), padding);
                mMap.animateCamera(cu);
            } else {
                if (myLatLng != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(myLatLng));
                }
            }
            mIsMapLoaded = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    protected void onLocationChanged(Location location) {
        super.onLocationChanged(location);

        // Each new location fix fits the camera again, so the driver and the target stay in view.
        updateMapCameraLocation();
    }

    /**
     * Opens an external map app toward the pickup before pickup and toward the drop-off after it;
     * errors are only printed.
     */
    public void btnNavigation_Clicked(View view) {
        if (mTrip == null) {
            return;
        }
        try {
            Double locLat = null;
            Double locLon = null;
            String locAddress = null;
            if (mTrip.getApp_PickupAt() == null) {
                locLat = mTrip.getFromLat();
                locLon = mTrip.getFromLon();
                locAddress = mTrip.getFromAddress();
            } else {
                locLat = mTrip.getToLat();
                locLon = mTrip.getToLon();
                locAddress = mTrip.getToAddress();
            }

            MapAppHelper.open(this, locLat, locLon, locAddress);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The button's tag is the NT_ code set in onTripChanged, so the same handler serves whichever
     * action the button currently shows.
     */
    public void btnAction1_Clicked(View view) {
        Integer notifyType = (Integer) view.getTag();
        jobNotify(notifyType);
    }

    public void btnAction2_Clicked(View view) {
        Integer notifyType = (Integer) view.getTag();
        jobNotify(notifyType);
    }

    /**
     * The cancel control always asks for the no-show action, whatever the trip phase.
     */
    public void lyCancel_Clicked(View view) {
        jobNotify(NT_NEGATIVE_LEAVE_NOW);
    }

    /**
     * Action codes stored in the button tags and dispatched by jobNotify and
     * jobNotifyAfterCheckDistance; they only need to differ from each other.
     */
    private static final int NT_AT_PICKUP_LOCATION = 100;
    private static final int NT_NEGATIVE_LEAVE_NOW = 101;
    private static final int NT_PICKUP = 102;
    private static final int NT_ASK_END_TRIP = 103;
    private static final int NT_PAYMENT = 104;
    private static final int NT_SIGNATURE = 105;

    /**
     * First step of every action. Arrival, no-show and pickup may be gated on the estimated travel
     * time to the pickup, and the end-trip request on the time to the drop-off. Payment and
     * signature go straight to jobNotifyAfterCheckDistance. A gate applies only when the trip sets
     * reminder minutes and target coordinates.
     */
    private void jobNotify(int notificationType) {
        try {
            if (mDriver == null || mTrip == null) {
                return;
            }
            if (isActivityFinishingOrDestroyed()) {
                return;
            }
            final Double minutesToRemind;
            final Double toLat, toLon;
            LatLng toLatLng;
            LatLng currentLatLng;
            switch (notificationType) {
                case NT_AT_PICKUP_LOCATION:
                case NT_NEGATIVE_LEAVE_NOW:
                case NT_PICKUP: {
                    minutesToRemind = mTrip.getCheckNearPickupMin();
                    toLat = mTrip.getFromLat();
                    toLon = mTrip.getFromLon();
                    // The gate is skipped when no reminder minutes are set, when they are zero, or
                    // when the target is missing or at 0,0, which is treated as having no
                    // coordinates.
                    if (minutesToRemind == null || minutesToRemind == 0 || toLat == null || toLon == null || (toLat == 0 && toLon == 0)) {
                        jobNotifyAfterCheckDistance(notificationType);
                        return;
                    }
                    toLatLng = new LatLng(toLat, toLon);
                    currentLatLng = this.getCurrentLatLon();
                    // When the gate is active but there is no current position, the action is
                    // refused instead of being performed unchecked.
                    if (currentLatLng == null) {
                        Toast.makeText(this, R.string.location_not_found, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Double milesPerHours = mDriver.getMilesPerHours();
                    // The dialog estimates the route time at the driver's speed, falling back to
                    // Configs.MILES_PER_HOUR when the driver has none, and passes the result to
                    // the callback.
                    MeasureRouteDistanceDialog dialog = MeasureRouteDistanceDialog.create(currentLatLng, toLatLng, (milesPerHours == null ? Configs.MILES_PER_HOUR : milesPerHours), new Function1<RouteDistance, Boolean>() {
                        @Override
                        public Boolean run(RouteDistance routeDistance) {
                            // Example: 5 reminder minutes allow 5 × 60 × 1000 = 300000 ms. An
                            // estimate of 420000 ms shows the too-far toast and rejects the
                            // action, while 240000 ms moves on to the confirmation.
                            if (routeDistance.getMilliSeconds() > (minutesToRemind * 60.0 * 1000.0)) {
                                Toast.makeText(ActiveTripActivity.this, R.string.act_active_trip_so_far_to_pickup, Toast.LENGTH_LONG).show();
                                // The callback rejects by throwing, with the same text as the
                                // toast; it never returns false.
                                throw new RuntimeException(getString(R.string.act_active_trip_so_far_to_pickup));
                            } else {
                                jobNotifyAfterCheckDistance(notificationType);
                                return true;
                            }
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "Check_Near_Pickup");
                    return;
                }
                case NT_ASK_END_TRIP: {
                    minutesToRemind = mTrip.getCheckNearDropOffMin();
                    toLat = mTrip.getToLat();
                    toLon = mTrip.getToLon();
                    // Same gate as for pickup, using the drop-off coordinates and the drop-off
                    // reminder minutes.
                    if (minutesToRemind == null || minutesToRemind == 0 || toLat == null || toLon == null || (toLat == 0 && toLon == 0)) {
                        jobNotifyAfterCheckDistance(notificationType);
                        return;
                    }
                    toLatLng = new LatLng(toLat, toLon);
                    currentLatLng = this.getCurrentLatLon();
                    if (currentLatLng == null) {
                        Toast.makeText(this, R.string.location_not_found, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Double milesPerHours = mDriver.getMilesPerHours();
                    MeasureRouteDistanceDialog dialog = MeasureRouteDistanceDialog.create(currentLatLng, toLatLng, (milesPerHours == null ? Configs.MILES_PER_HOUR : milesPerHours), new Function1<RouteDistance, Boolean>() {
                        @Override
                        public Boolean run(RouteDistance routeDistance) {
                            if (routeDistance.getMilliSeconds() > (minutesToRemind * 60.0 * 1000.0)) {
                                Toast.makeText(ActiveTripActivity.this, R.string.act_active_trip_so_far_to_drop_off, Toast.LENGTH_LONG).show();
                                throw new RuntimeException(getString(R.string.act_active_trip_so_far_to_drop_off));
                            }
                            jobNotifyAfterCheckDistance(notificationType);
                            return true;
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "Check_Near_DropOff");
                    return;
                }
            }
            // Codes without a case above, payment and signature, skip the distance check.
            jobNotifyAfterCheckDistance(notificationType);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Second step of an action. For the given code it shows a confirmation dialog or opens the
     * next screen, and records the result through queued Realm transactions or JobManagerHelper.
     * Only the dialog's positive button acts; the negative button just closes it.
     */
    private void jobNotifyAfterCheckDistance(int notificationType) {
        try {
            if (mDriver == null || mTrip == null) {
                return;
            }
            if (isActivityFinishingOrDestroyed()) {
                return;
            }
            AlertDialog.Builder builder;
            switch (notificationType) {
                case NT_PAYMENT: {
                    // When the driver doesn't use the separate end-trip confirmation, the end time
                    // and last known position are recorded here before payment. The transaction is
                    // queued, and the complete dialog opens without waiting for it.
                    if (!mDriver.isEnableAskForEndTrip()) {
                        DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
                            @Override
                            public Void execute(Realm realm) throws Throwable {
                                Trip trip = realm.where(Trip.class).equalTo("id", mTripId).findFirst();
                                // A missing trip cancels the transaction, so nothing is written.
                                if (trip == null)
                                    throw new CancellationException();

                                trip.setApp_EndTripAt(DateTimeHelper.millisUtcNow());
                                LatLng loc = LocationManagerUtils.getInstance().getLastLatLng();
                                if (loc != null) {
                                    trip.setApp_EndTripLat(loc.latitude);
                                    trip.setApp_EndTripLon(loc.longitude);
                                }

                                return null;
                            }
                        });
                    }

                    CompleteDialogFragment dialog = CompleteDialogFragment.create(mDriver, mTrip);
                    dialog.show(getSupportFragmentManager(), "complete-dialog");
                    return;
                }
                case NT_ASK_END_TRIP: {
                    // Read when the dialog is built, so a later change to the driver flag does not
                    // change what a confirmation does.
                    final boolean jobCloseTrip = BoolUtils.isFalseOrNull(mDriver.getSupportPsgApp2016());

                    builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.alert_confirm_end_trip_title)
                            .setMessage(R.string.alert_confirm_end_trip_message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    // The trip may have been invalidated while the dialog was
                                    // open.
                                    if (mTrip == null || !mTrip.isValid())
                                        return;
                                    final String tripId = mTrip.getId();

                                    DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
                                        @Override
                                        public Void execute(Realm realm) throws Throwable {
                                            final Trip trip = realm.where(Trip.class).equalTo("id", tripId).findFirst();
                                            if (trip == null) {
                                                throw new CancellationException();
                                            }
                                            // One timestamp is shared, so the end-trip and
                                            // close-all times match exactly.
                                            long utcNow = DateTimeHelper.millisUtcNow();
                                            final LatLng loc = LocationManagerUtils.getInstance().getLastLatLng();
                                            trip.setApp_EndTripAt(utcNow);
                                            if (loc != null) {
                                                trip.setApp_EndTripLat(loc.latitude);
                                                trip.setApp_EndTripLon(loc.longitude);
                                            }
                                            // With the PsgApp2016 flag false or unset, the trip is
                                            // also closed in full and the driver released;
                                            // otherwise closing is left to the payment step.
                                            if (jobCloseTrip) {
                                                trip.setApp_ClosedAllAt(utcNow);
                                                if (loc != null) {
                                                    trip.setApp_ClosedAllLat(loc.latitude);
                                                    trip.setApp_ClosedAllLon(loc.longitude);
                                                }
                                                // The driver is matched both by id and by still
                                                // holding this trip as current, so a driver already
                                                // moved to another trip is left untouched.
                                                DriverDetails driver = realm.where(DriverDetails.class).equalTo("id", mDriverId).equalTo("app_CurrentTrip.id", mTripId).findFirst();
                                                // Clearing the current trip changes the driver
                                                // object, so its change listener runs
                                                // onDriverChanged, which finishes the screen.
                                                if (driver != null) {
                                                    // set current trip id is null
                                                    driver.setApp_CurrentTrip(null);
                                                }
                                            }
                                            return null;
                                        }

                                        @Override
                                        public void onSuccess(Realm realm, Void aVoid) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // When the trip is not closed here, the flow goes on
                                                    // into payment; jobNotify passes NT_PAYMENT through
                                                    // without a distance check.
                                                    if (!jobCloseTrip) {
                                                        ActiveTripActivity.this.jobNotify(NT_PAYMENT);
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onError(Realm realm, Void data, Throwable throwable) {
                                            // A failed or cancelled end-trip write is reported to
                                            // the driver, and the screen stays as it is.
                                            DialogUtils.showShortUnknownError(ActiveTripActivity.this, throwable);
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(android.R.string.no, null);
                    builder.show();
                    return;
                }
                case NT_AT_PICKUP_LOCATION: {
                    builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.alert_confirm_at_pickup_title)
                            .setMessage(R.string.alert_confirm_at_pickup_message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Arrival at pickup is handed to JobManagerHelper with the
                                    // currently held trip; the buttons change only when the trip
                                    // query listener reports a change.
                                    JobManagerHelper.jobAtPickupLocation(mTrip);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null);
                    builder.show();
                    return;
                }
                case NT_NEGATIVE_LEAVE_NOW: {
                    builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.alert_confirm_no_show_title)
                            .setMessage(R.string.alert_confirm_no_show_message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // No-show uses the same pattern and is confirmed before
                                    // JobManagerHelper is called.
                                    JobManagerHelper.jobNegativeLeaveNow(mTrip);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null);
                    builder.show();
                    return;
                }
                case NT_PICKUP: {
                    builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.alert_confirm_pickup_title)
                            .setMessage(R.string.alert_confirm_pickup_message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Pickup is confirmed before JobManagerHelper is called; the
                                    // phase switch to drop-off follows from the trip's pickup
                                    // timestamp in onTripChanged.
                                    JobManagerHelper.jobPickup(mTrip);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null);
                    builder.show();
                    return;
                }
                case NT_SIGNATURE: {
                    // Opens the signature screen for this driver and trip; the signature button is
                    // hidden once the trip reports it is signed.
                    this.startActivity(SignatureActivity.createTripSignatureIntent(this, mDriver, mTrip));
                    return;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void btnSms_Clicked(View view) {
        SmsDialogFragment.openUI(this, mDriver);
    }

    public void btnCall_Clicked(View view) {
        if (mTrip == null) {
            return;
        }
        // The phone number is trimmed before it is passed to Utils.openPhoneScreen; a trip that is
        // not yet loaded does nothing.
        Utils.openPhoneScreen(this, StringUtils.trim(mTrip.getPhone()));
    }

    /**
     * Sends a key-up message over the driver's transport connection, carrying the current location
     * and the driver's company format. The toast is shown before sending.
     */
    public void btnKeyUp_Clicked(View view) {
        if (mDriver == null) {
            return;
        }
        DialogUtils.showToast(this, getString(R.string.action_key_up), Toast.LENGTH_SHORT);
        KeyUpData data = new KeyUpData();
        data.updateCurrentLocation();
        data.CompanyFormat = mDriver.getCompanyFormat();
        JobTransportConnections.get(mDriver).keyUp(data);
    }

    /**
     * Runs markers and camera again, because onTripChanged may already have run while the map was
     * null or not yet rendered.
     */
    @Override
    public void onMapLoaded() {
        //map has been completely rendered
        mIsMapLoaded = true;
        setupMarkers();
        updateMapCameraLocation();
    }

    /**
     * Records the first opening of the details dialog, then always shows the dialog. The write is
     * skipped when the held trip is invalid, not loaded or already marked. With no trip object
     * yet, it is attempted by id, and the transaction cancels itself if the mark already exists.
     */
    public void lyMoreButton_Clicked(View view) {
        // update flag readed trip details
        if (mTrip == null || (mTrip.isValid() && mTrip.isLoaded())) {
            if (mTrip == null || mTrip.getApp_openedMoreDetailsAt() == null) {
                DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
                    @Override
                    public Void execute(Realm realm) throws Throwable {
                        Trip trip = realm.where(Trip.class).equalTo("id", mTripId).findFirst();
                        if (trip == null || trip.getApp_openedMoreDetailsAt() != null) {
                            throw new CancellationException();
                        }
                        trip.setApp_openedMoreDetailsAt(DateTimeHelper.millisUtcNow());

                        return null;
                    }
                });
            }
        }
        // The dialog gets ids rather than objects, so it works even before the trip query has
        // loaded.
        TripMoreDetailsDialogFragment dialogFragment = TripMoreDetailsDialogFragment.create(mDriverId, mTripId);
        dialogFragment.show(getSupportFragmentManager(), "more-dialog");
    }

    /**
     * A back control in the layout, sent through the same logic as the system back button.
     */
    @Override
    public void onBackPressed(View view) {
        onBackPressed();
    }
}
