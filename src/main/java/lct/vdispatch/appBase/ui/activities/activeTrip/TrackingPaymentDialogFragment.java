/*
 * Shows a non-cancelable dialog with a trip's price and paid amount, and polls for fresh job
 * details every 10 seconds while its view exists. Each poll fetches job details from one of two
 * remote sources and writes the paid amount and price into the Trip row on a serial executor. The
 * Realm change listener then pushes the new values into the fields and shakes any field whose
 * value changed. The first poll starts from createDialog, and each later one comes from a handler
 * tick. Pressing the close button queues a transaction that stamps the close time and the last
 * known location on the trip.
 */
package lct.vdispatch.appBase.ui.activities.activeTrip;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.maps.model.LatLng;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnections;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobDetails;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobDetailsData;
import lct.vdispatch.appBase.busServices.plexsussCloud.PlexsussCloudServiceFactory;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobDetailsResponse;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobRequest;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.core.BaseDialogFragment;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.Utils;

public class TrackingPaymentDialogFragment extends BaseDialogFragment {
    /**
     * What the handler matches on. Any other message code is ignored.
     */
    private static final int MSG_TIMER = 1001;
    /**
     * Holds the fragment only weakly, so a pending 10-second tick does not keep a finished
     * fragment strongly reachable.
     */
    private final Handler mHandler = new MyHandler(this);
    private EditText mEtPrice;
    private EditText mEtPaidAmount;
    private Trip mTrip;
    private RealmResults<Trip> mRealmResult;
    private DriverDetails mDriver;
    /**
     * Last displayed values, used to tell a real change from a refresh. Both start at 0, so a
     * first value of 0 never counts as a change.
     */
    private double mOldPrice, mOldPaidAmount;
    /**
     * Stays false until the first onTripChanged pass ends, so filling the fields for the first
     * time does not animate them.
     */
    private boolean mNotFirstTime;

    /**
     * The trip and driver are set as plain fields, not arguments, so they survive only through the
     * retained instance. If the fragment is rebuilt without create(), both are null and
     * createDialog dismisses.
     */
    public static TrackingPaymentDialogFragment create(DriverDetails driver, Trip trip) {
        TrackingPaymentDialogFragment dialog = new TrackingPaymentDialogFragment();
        dialog.mDriver = driver;
        dialog.mTrip = trip;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps mTrip, mDriver and the handler chain across configuration
        // changes.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Dialog createDialog(Bundle bundle) {
        // Without both objects there is nothing to show or poll.
        if (mTrip == null || mDriver == null) {
            dismiss();
            return null;
        }

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.tracking_payment_dialog, null);
        mEtPrice = view.findViewById(R.id.etPrice);
        mEtPaidAmount = view.findViewById(R.id.etPaidAmount);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_tracking_payment_title)
                .setCancelable(false)
                .setView(view)
                .setPositiveButton(R.string.dlg_tracking_payment_close_trip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btnOk_Clicked();
                    }
                })
                .create();

        // Cancelling is disabled on the builder, the dialog and the fragment, so the positive
        // button is the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        setCancelable(false);

        // Listen to changes on the trip data.
        if (mRealmResult == null) {
            // The async query is built once per view, and cleanResources nulls it when the view
            // goes. A re-created dialog therefore registers exactly one fresh listener.
            mRealmResult = getRealmForView().where(Trip.class)
                    .equalTo("id", mTrip.getId())
                    .findAllAsync();
            mRealmResult.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Trip>>() {
                @Override
                public void onChange(RealmResults<Trip> results, OrderedCollectionChangeSet changeSet) {
                    // first(mTrip) falls back to the originally passed trip while the async result
                    // is still empty.
                    onTripChanged(results.first(mTrip));
                }
            });
        }

        // Fills the fields at once, because the async query delivers its first result later.
        onTripChanged(mTrip);
        // Starts the poll chain, which then keeps itself alive through handler ticks.
        loadPaidAmount();
        return dialog;
    }

    /**
     * The trip is looked up again by id inside the queued transaction, because Realm objects are
     * confined to their thread. This does not dismiss the dialog itself.
     */
    private void btnOk_Clicked() {
        if (mTrip == null) {
            return;
        }
        final String tripId = mTrip.getId();
        DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
            @Override
            public Void execute(Realm realm) throws Throwable {
                Trip trip = realm.where(Trip.class).equalTo("id", tripId).findFirst();
                if (trip == null) {
                    // Aborts the transaction when the trip row no longer exists.
                    throw new CancellationException();
                }

                // One timestamp serves both fields, so the two close times are equal.
                long now = DateTimeHelper.millisUtcNow();
                trip.setApp_ClosedTrackingPaymentsScreenAt(now);
                trip.setApp_ClosedAllAt(now);
                // With no location fix, the close coordinates are left as they were.
                LatLng loc = LocationManagerUtils.getInstance().getLastLatLng();
                if (loc != null) {
                    trip.setApp_ClosedAllLat(loc.latitude);
                    trip.setApp_ClosedAllLon(loc.longitude);
                }
                return null;
            }
        });
    }

    /**
     * Price precedence runs from the driver-set price, then the trip price, then 0. For example,
     * with App_PriceByDriver null and price 12.5 the field shows "12.5". A later change to 15.0
     * differs from mOldPrice and shakes the field.
     */
    private void onTripChanged(Trip trip) {
        if (trip == null || mEtPrice == null) {
            return;
        }

        Double price = trip.getApp_PriceByDriver();
        if (price == null) {
            price = trip.getPrice();
        }
        if (price == null) {
            price = 0D;
        }

        // The text is rewritten on every change notification, replacing whatever is in the field
        // even when the value is the same.
        mEtPrice.setText(String.valueOf(price));
        if (price != mOldPrice) {
            mOldPrice = price;
            if (mNotFirstTime) {
                animateView(mEtPrice);
            }
        }

        Double amount = trip.getPaidAmount();
        if (amount == null) {
            amount = 0D;
        }

        mEtPaidAmount.setText(String.valueOf(amount));
        if (amount != mOldPaidAmount) {
            mOldPaidAmount = amount;
            if (mNotFirstTime) {
                animateView(mEtPaidAmount);
            }
        }

        // From here on, any value change animates.
        mNotFirstTime = true;
    }

    @Override
    public void onDestroy() {
        cleanResources();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Runs on both view and fragment destruction. The second call does nothing because the
        // field is already null.
        cleanResources();
        super.onDestroyView();
    }

    private void cleanResources() {
        if (mRealmResult != null) {
            mRealmResult.removeAllChangeListeners();
            mRealmResult = null;
        }
    }

    /**
     * Chooses the source by id. A non-null idOnCenter uses the cloud job-details call, mapped into
     * JobDetails; otherwise the transport connection is queried with idOnCompany. Both paths yield
     * a Task<JobDetails> for the shared write step below.
     */
    private void loadPaidAmount() {
        if (isFragmentViewDestroyed() || mDriver == null || mTrip == null) {
            return;
        }

        final String tripId = mTrip.getId();
        Task<JobDetails> task;

        if (mTrip.getIdOnCenter() != null) {
            MBJobRequest request = new MBJobRequest();
            request.job_id = mTrip.getIdOnCenter();
            task = PlexsussCloudServiceFactory.create(getActivity(), mDriver).jobDetails(request)
                    .continueWith(new Continuation<MBJobDetailsResponse, JobDetails>() {
                        @Override
                        public JobDetails then(Task<MBJobDetailsResponse> task) throws Exception {
                            // Cancellation and errors are rethrown, so this task faults rather
                            // than producing data.
                            if (task.isCancelled()) {
                                throw new CancellationException();
                            }

                            Exception err = task.getError();
                            if (err != null) {
                                throw err;
                            }

                            MBJobDetailsResponse res = task.getResult();
                            if (res != null) {
                                JobDetails data = new JobDetails();
                                data.PaidAmount = res.paid_amount;
                                data.PriceByDriver = res.price_by_driver;
                                return data;
                            }

                            // A null response maps to null, which the write step treats as nothing
                            // to store.
                            return null;
                        }
                    });
        } else {
            JobDetailsData params = new JobDetailsData();
            params.JobId = mTrip.getIdOnCompany();
            task = JobTransportConnections.get(mDriver).jobDetails(params);
        }

        // Notice: using "WRITE_SERIAL_EXECUTOR", so we write into database serially.
        task.continueWith(new Continuation<JobDetails, Void>() {
            @Override
            public Void then(Task<JobDetails> task) throws Exception {
                Realm realm = null;
                try {
                    JobDetails data = task.getResult();
                    // With no data, nothing is written, but the finally block still schedules the
                    // next poll.
                    if (data == null) {
                        return null;
                    }

                    realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // tripId was captured as a String because mTrip belongs to the UI
                            // thread's Realm and cannot be read on this executor.
                            Trip trip = realm.where(Trip.class).equalTo("id", tripId).findFirst();
                            if (trip == null) {
                                throw new CancellationException();
                            }

                            if (data.PaidAmount != null) {
                                trip.setPaidAmount(data.PaidAmount);
                            }
                            if (data.PriceByDriver != null) {
                                // price_by_driver is stored into Price, not App_PriceByDriver, so
                                // a driver-set price still takes precedence in onTripChanged.
                                trip.setPrice(data.PriceByDriver);
                            }

                            // In the same transaction, if the driver's current trip is this one,
                            // it is cleared and its id is kept as the last trip id.
                            DriverDetails driver = realm.where(DriverDetails.class).equalTo("id", mDriver.getId()).findFirst();
                            if (driver != null) {
                                Trip currentTrip = driver.getApp_CurrentTrip();
                                if (currentTrip != null && TextUtils.equals(currentTrip.getId(), tripId)) {
                                    driver.setApp_CurrentTrip(null);
                                    driver.setApp_LastTripId(currentTrip.getId());
                                }
                            }
                        }
                    });

                } catch (Exception ex) {
                    // Every failure here, including the CancellationException from a missing trip,
                    // is only logged. The continuation still returns normally.
                    ex.printStackTrace();
                } finally {
                    Utils.closeQuietly(realm);
                    // Poll again later, whatever the outcome.
                    if (!isFragmentViewDestroyed()) {
                        // Rescheduled on success, empty result and failure alike. Polling stops
                        // only once the view is gone. A pending tick is replaced, so a chain that
                        // a re-created dialog starts merges into this one.
                        mHandler.removeMessages(MSG_TIMER);
                        // 10 * 1000L is 10,000 ms between polls.
                        mHandler.sendEmptyMessageDelayed(MSG_TIMER, 10 * 1000L);
                    }
                }

                return null;
            }
        }, DataManager.WRITE_SERIAL_EXECUTOR);
    }

    /**
     * A horizontal shake from 3 dp left to 3 dp right. Eleven REVERSE repeats give 12 legs of 50
     * ms, about 600 ms in all, and the view snaps back afterward because fillAfter is not set.
     */
    private void animateView(View view) {
        TranslateAnimation translation = new TranslateAnimation(
                -Utils.dp2Px(3, getContext()), Utils.dp2Px(3, getActivity()),
                0, 0);
        translation.setDuration(50); // duration in ms
        translation.setRepeatCount(11);
        translation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(translation);
    }

    private static class MyHandler extends Handler {
        private WeakReference<TrackingPaymentDialogFragment> mWeakOwner;

        MyHandler(TrackingPaymentDialogFragment owner) {
            mWeakOwner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMER:
                    TrackingPaymentDialogFragment owner = mWeakOwner.get();
                    // Once the fragment has been collected, the tick is dropped and the poll chain
                    // ends.
                    if (owner != null) {
                        owner.loadPaidAmount();
                    }
                    break;
            }
        }
    }
}
