/*
 * Shows a dialog that cannot be cancelled, where a driver confirms a trip's final price, a comment
 * and an optional rating, and then marks the trip completed. createDialog builds the form and
 * decides whether the price can be edited. It may start a one-time fare estimate from the pickup
 * point to the driver's last known position. mIsBusy and mBusyStatus are shared by the estimate,
 * the submit and updateBusyViews, which swaps the form for a progress panel. On OK the input is
 * validated and JobManagerHelper.jobComplete runs. The local Trip and DriverDetails records are
 * then updated on the serial write executor, and success is reported on the UI thread, or deferred
 * to onResume if the fragment is not resumed.
 */
package lct.vdispatch.appBase.ui.activities.activeTrip;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.maps.model.LatLng;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.CancellationException;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.plexsuss.JobManagerHelper;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.PsgTripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PsgTripEstimateResponseModel;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.core.BaseDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.MoneyUtils;
import lct.vdispatch.appBase.utils.NumberUtils;
import lct.vdispatch.appBase.utils.StringUtils;
import lct.vdispatch.appBase.utils.Utils;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.TripStatus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompleteDialogFragment extends BaseDialogFragment {

    /**
     * Set only through create and not put in the arguments bundle, so they survive recreation only
     * because the instance is retained; if they are lost, createDialog dismisses.
     */
    private DriverDetails mDriver;
    private Trip mTrip;

    private View mLyProgress;
    private TextView mTvProgressStatus;

    private View mLyForm;
    private EditText mEtPrice;
    private EditText mEtComment;
    private RatingBar mRatingBar;

    private boolean mIsCashPayment;
    /**
     * Decided in createDialog; when false, btnOk_Clicked ignores the text field and submits the
     * estimated or stored trip price.
     */
    private boolean mPriceChangeable;
    private Button mBtnOk;
    private Button mBtnCancel;

    /**
     * True while an estimate or a submit is in flight; mBusyStatus tells which one, and only an
     * estimate leaves Cancel usable.
     */
    private boolean mIsBusy;
    private BusyStatus mBusyStatus = BusyStatus.init;
    /**
     * Set after a successful submit so that onResume can finish a success that arrived while the
     * fragment was paused.
     */
    private boolean mIsCompleteSuccess;

    /**
     * Filled by a successful estimate; once set, it blocks further estimates and takes precedence
     * over the trip's own price.
     */
    private Double mAutoCalculatedPrice = null;

    public static CompleteDialogFragment create(DriverDetails driver, Trip trip) {
        CompleteDialogFragment dialog = new CompleteDialogFragment();
        dialog.mDriver = driver;
        dialog.mTrip = trip;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps mDriver, mTrip and the busy state across configuration
        // changes, because none of them are saved to the bundle.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        // Without a driver or trip there is nothing to complete, so the fragment stops showing a
        // dialog, dismisses, and hands back the base dialog.
        if (mDriver == null || mTrip == null) {
            this.setShowsDialog(false);
            dismiss();
            return super.createDialog(savedInstanceState);
        }
        //-- Create Custom View
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View dlgBody = inflater.inflate(R.layout.complete_dialog, null);
        mLyForm = dlgBody.findViewById(R.id.lyForm);
        mLyProgress = dlgBody.findViewById(R.id.lyProgress);
        mTvProgressStatus = dlgBody.findViewById(R.id.tvProgressStatus);
        mEtPrice = dlgBody.findViewById(R.id.etPrice);
        mEtComment = dlgBody.findViewById(R.id.etComment);
        mRatingBar = dlgBody.findViewById(R.id.ratingBar);

        // A tint failure on the rating drawable is only logged, so the dialog still opens.
        try {
            //fix tint color.
            DrawableCompat.setTint(mRatingBar.getProgressDrawable(), ContextCompat.getColor(getActivity(), R.color.darkYellow));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        {
            View rateHeaderLine = dlgBody.findViewById(R.id.rateHeaderLine);
            View rateContainer = dlgBody.findViewById(R.id.rateContainer);
            // The rating section is shown only when the driver's can-rate flag is true.
            int visibility = BoolUtils.isTrue(mDriver.getCanRate()) ? View.VISIBLE : View.GONE;
            rateHeaderLine.setVisibility(visibility);
            rateContainer.setVisibility(visibility);
        }
        // The views now exist, so this reflects any busy state carried over in the retained
        // instance; the buttons are attached later, in onShow.
        updateBusyViews();

        // Defaults are filled only on first creation, so a recreated dialog does not reset the
        // fields.
        if (savedInstanceState == null) {
            mEtPrice.setText(MoneyUtils.formatMoney(mTrip.getPrice()));
            mRatingBar.setProgress(5);
            mEtComment.setText(null);
        }

        // This price is used only to decide whether the field is locked; a missing price counts as
        // 0.
        Double price = mAutoCalculatedPrice != null ? mAutoCalculatedPrice : mTrip.getPrice();
        if (price == null) {
            price = 0d;
        }

        mIsCashPayment = mTrip.isCashPayment();
        mPriceChangeable = true;
        if (BoolUtils.isTrue(mDriver.getChangePriceDisabled())) {
            // With price changes disabled, only non-cash trips without a positive price stay
            // editable. For example, a cash trip at 0 is locked, a card trip at 0 is editable, and
            // a card trip at 12.5 is locked.
            mPriceChangeable = !mIsCashPayment && price <= 0;
        }
        if (mPriceChangeable) {
            mEtPrice.setEnabled(true);
        } else {
            mEtPrice.setEnabled(false);
            // The locked field shows the price that submit sends.
            mEtPrice.setText(MoneyUtils.formatMoney(mAutoCalculatedPrice != null ? mAutoCalculatedPrice : mTrip.getPrice()));
        }
        // The positive button reads OK when a tracking payment screen must follow, and shows the
        // close-trip label otherwise.
        int positiveTextRes = BoolUtils.isTrue(mTrip.getTrackingPaymentScreenRequired()) ? android.R.string.ok : R.string.dlg_tracking_payment_close_trip;
        // The buttons get null listeners here; the real handlers are set in onShow so a click does
        // not dismiss the AlertDialog automatically.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_complete_title)
                .setCancelable(false)
                .setView(dlgBody)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(positiveTextRes, null)
                .create();
        // Back presses and outside touches are blocked at both the dialog and the fragment level,
        // so only the Cancel button can close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        // The weak reference keeps the show listener from holding on to the fragment.
        final WeakReference<CompleteDialogFragment> weakThis = new WeakReference<>(this);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                CompleteDialogFragment this_ = weakThis.get();
                if (this_ == null) {
                    return;
                }
                AlertDialog dialog = (AlertDialog) dialogInterface;
                Button btnOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                this_.setupDialogButtons(btnOK, btnCancel);
            }
        });
        dialog.show();

        // Runs after the views exist so that updateBusyViews can show the estimating state.
        startEstimatePrice();
        return dialog;
    }

    /**
     * Returns without doing anything when the dialog is busy, data is missing, an estimate already
     * exists, the driver disallows price calculation, no position is known, or the trip already
     * has a positive price. Otherwise it requests a fare from the pickup point to the driver's
     * current position.
     */
    private void startEstimatePrice() {
        if (mIsBusy) {
            return;
        }

        if (mTrip == null || mDriver == null) {
            return;
        }

        if (mAutoCalculatedPrice != null) {
            return;
        }

        if (BoolUtils.isFalse(mDriver.getAllowCalculatePrice())) {
            return;
        }

        // The driver's last known position is used as the drop-off point, so no position means no
        // estimate.
        LatLng latLng = LocationManagerUtils.getInstance().getLastLatLng();
        if (latLng == null) {
            return;
        }
        Double originalPrice = mTrip.getPrice();
        // A null or zero price still gets an estimate; a price of 15.0, for example, skips it.
        if (originalPrice != null && originalPrice > 0) {
            return; //Already has price
        }

        final PsgTripEstimateRequestModel request = new PsgTripEstimateRequestModel();
        request.from_address = mTrip.getFromAddress();
        request.from_lat = mTrip.getFromLat();
        request.from_lon = mTrip.getFromLon();
        request.to_address = null;
        request.to_lat = latLng.latitude;
        request.to_lon = latLng.longitude;

        Integer vehicleTypeId = mTrip.getVehicleTypeId();
        if (vehicleTypeId != null) {
            request.vehicle_type_ids = Collections.singletonList(vehicleTypeId);
        } else {
            // A trip without a vehicle type is sent as type 0.
            request.vehicle_type_ids = Collections.singletonList(0);
        }

        // Marking the dialog busy before the call rejects repeat calls and keeps Cancel enabled,
        // because the status is estimatePricing.
        mIsBusy = true;
        mBusyStatus = BusyStatus.estimatePricing;
        updateBusyViews();

        // Retrofit delivers this callback on the Android main thread, which is why it can touch
        // the views directly.
        PlexsussServiceFactory
                .create(getActivity(), mDriver)
                .tripEstimate(request)
                .enqueue(new Callback<PsgTripEstimateResponseModel>() {
                    @Override
                    public void onResponse(Call<PsgTripEstimateResponseModel> call, Response<PsgTripEstimateResponseModel> response) {
                        if (response.body() != null
                                && response.body().results != null
                                && response.body().results.size() > 0) {
                            // Only the first result's price is used; it is shown in the field and
                            // kept for the submit.
                            double estimatedPrice = response.body().results.get(0).price;
                            mEtPrice.setText(MoneyUtils.formatMoney(estimatedPrice));
                            mAutoCalculatedPrice = estimatedPrice;
                        } else {
                            // With no result, mAutoCalculatedPrice stays null, so a later
                            // createDialog can try again.
                            DialogUtils.showToast(getActivity(), R.string.dlg_complete_estimating_price_no_result, Toast.LENGTH_SHORT);
                        }

                        mIsBusy = false;
                        updateBusyViews();
                    }

                    @Override
                    public void onFailure(Call<PsgTripEstimateResponseModel> call, Throwable t) {
                        // A network failure clears the busy state and leaves the price as it was.
                        mIsBusy = false;
                        updateBusyViews();
                        DialogUtils.showShortErrorInternet(getActivity());
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes a success that finished while the fragment was not resumed.
        if (mIsCompleteSuccess) {
            handleCompletedSuccess();
        }
    }

    /**
     * Replaces the default button handlers, keeps references to the buttons for updateBusyViews,
     * and refreshes their enabled state.
     */
    private void setupDialogButtons(Button btnOK, Button btnCancel) {
        final WeakReference<CompleteDialogFragment> weakThis = new WeakReference<>(this);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompleteDialogFragment this_ = weakThis.get();
                if (this_ == null) {
                    return;
                }
                this_.btnOk_Clicked(view);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompleteDialogFragment this_ = weakThis.get();
                if (this_ == null) {
                    return;
                }
                this_.btnCancel_Clicked(view);
            }
        });

        mBtnOk = btnOK;
        mBtnCancel = btnCancel;
        updateBusyViews();
    }

    /**
     * Safe to call before the views exist. While busy, the progress panel replaces the form and OK
     * is disabled. Cancel is disabled only during a submit.
     */
    private void updateBusyViews() {
        if (mLyProgress == null) { //Not finish created.
            return;
        }

        mLyProgress.setVisibility(mIsBusy ? View.VISIBLE : View.GONE);
        mLyForm.setVisibility(mIsBusy ? View.GONE : View.VISIBLE);
        if (mBtnCancel != null) {
            mBtnCancel.setEnabled(!mIsBusy || mBusyStatus == BusyStatus.estimatePricing);
        }
        if (mBtnOk != null) {
            mBtnOk.setEnabled(!mIsBusy);
        }

        if (mBusyStatus == BusyStatus.estimatePricing) {
            mTvProgressStatus.setText(R.string.dlg_complete_estimating_price);
        } else {
            mTvProgressStatus.setText(R.string.dlg_base_progress_message);
        }
    }

    private void btnCancel_Clicked(View view) {
        // Cancel is ignored during a submit. During an estimate it dismisses, and the estimate
        // callback may still arrive afterwards.
        if (mIsBusy && mBusyStatus != BusyStatus.estimatePricing) {
            return;
        }
        dismiss();
    }

    private void btnOk_Clicked(View view) {
        if (mIsBusy) {
            return;
        }

        try {
            String strPrice = StringUtils.trim(mEtPrice.getText().toString());
            Double price;

            // Non-empty text that fails to parse is rejected here; a null price that gets past
            // this check is rejected by the minimum check below.
            if (mPriceChangeable) {
                price = MoneyUtils.parseMoney(strPrice);
                if (!TextUtils.isEmpty(strPrice) && price == null) {
                    DialogUtils.showToast(getActivity(), R.string.dlg_complete_please_enter_valid_price, Toast.LENGTH_SHORT);
                    return;
                }
            } else {
                // A locked field submits the same value it displays: the estimate if there is one,
                // otherwise the trip price.
                price = mAutoCalculatedPrice != null ? mAutoCalculatedPrice : mTrip.getPrice();
            }

            if (mPriceChangeable) {
                Double minPrice = mDriver.getMinTripPrice();
                if (minPrice == null) {
                    minPrice = 0d;
                }
                // A missing minimum counts as 0. For example, with a minimum of 5, an entry of 4.5
                // is rejected and the message shows the formatted 5; with a minimum of 0 or less,
                // the message shows "0".
                if (price == null || price < 0 || price < minPrice) {
                    String message;

                    if (minPrice <= 0) {
                        //要求$0, 或負數 (不能輸入負數)
                        message = getActivity().getString(R.string.dlg_complete_price_must_be_greater_than_fmt, "0");
                    } else {
                        //要求其他金額
                        message = getActivity().getString(R.string.dlg_complete_price_must_be_greater_than_fmt, MoneyUtils.formatMoney(minPrice));
                    }
                    DialogUtils.showToast(getActivity(), message, Toast.LENGTH_SHORT);
                    return;
                }
            } else if (price != null && price < 0d) {
                DialogUtils.showToast(getActivity(), R.string.dlg_complete_price_must_be_greater_or_equals_zero, Toast.LENGTH_SHORT);
                return;
            }


            String comment = mEtComment.getText().toString();
            // Comments are limited to 200 characters.
            if (comment.length() > 200) {
                DialogUtils.showToast(getActivity(), R.string.dlg_complete_comment_length_so_long, Toast.LENGTH_SHORT);
                return;
            }

            // Plain ids are captured so the background transaction can look the records up in its
            // own Realm instead of using mTrip across threads.
            final String tripId = mTrip.getId();
            final long driverId = mDriver.getId();

            mIsBusy = true;
            mBusyStatus = BusyStatus.submit;
            updateBusyViews();

            final Double finalPrice = price;
            final String finalComment = comment;
            // The rating is rounded to a whole number, so 4.5 becomes 5.
            final int rate = Math.round(mRatingBar.getRating());
            // jobComplete runs first, then the local write on the serial write executor, and then
            // the result is handled on the UI thread.
            JobManagerHelper.jobComplete(mDriver, mTrip, comment, price, rate).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    Realm realm = null;
                    try {
                        // Rethrowing makes this step fault without writing anything, and the next
                        // continuation reports the error.
                        if (task.isCancelled()) {
                            throw new CancellationException();
                        }
                        if (task.isFaulted()) {
                            throw task.getError();
                        }

                        // The worker thread opens its own Realm instance, which the finally block
                        // closes.
                        realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Trip trip = realm.where(Trip.class).equalTo("id", tripId).findFirst();
                                // If the trip is no longer stored locally, nothing is written, but
                                // the submit still counts as a success.
                                if (trip == null) {
                                    return;
                                }

                                long now = DateTimeHelper.millisUtcNow();
                                trip.setApp_PriceByDriver(finalPrice);
                                trip.setApp_CommentByDriver(finalComment);
                                trip.setApp_RateByDriver(NumberUtils.toDouble(rate));
                                trip.setApp_ClosedCompleteScreenAt(now);

                                LatLng location = LocationManagerUtils.getInstance().getLastLatLng();
                                if (location != null) {
                                    trip.setApp_ClosedCompleteScreenLat(location.latitude);
                                    trip.setApp_ClosedCompleteScreenLon(location.longitude);
                                }

                                //if driver haven't click end trip yet,
                                //update it.
                                if (trip.getApp_EndTripAt() == null) {
                                    // End-trip time and location are filled in only if the driver
                                    // has not already ended the trip.
                                    trip.setApp_EndTripAt(now);
                                    if (location != null) {
                                        trip.setApp_EndTripLat(location.latitude);
                                        trip.setApp_EndTripLon(location.longitude);
                                    }
                                }

                                trip.setStatus(TripStatus.Completed_By_Driver);

                                // When no tracking payment screen is required (false or null), the
                                // trip is fully closed and the driver's current trip is cleared if
                                // it is this trip, with its id kept as the last trip.
                                boolean allClosed = BoolUtils.isFalseOrNull(trip.getTrackingPaymentScreenRequired());
                                if (allClosed) {
                                    trip.setApp_ClosedAllAt(now);
                                    if (location != null) {
                                        trip.setApp_ClosedAllLat(location.latitude);
                                        trip.setApp_ClosedAllLon(location.longitude);
                                    }

                                    DriverDetails driver = realm.where(DriverDetails.class).equalTo("id", driverId).findFirst();
                                    if (driver != null) {
                                        Trip curTrip = driver.getApp_CurrentTrip();
                                        if (curTrip != null && TextUtils.equals(curTrip.getId(), tripId)) {
                                            driver.setApp_CurrentTrip(null);
                                            driver.setApp_LastTripId(curTrip.getId());
                                        }
                                    }
                                }
                            }
                        });
                    } finally {
                        Utils.closeQuietly(realm);
                    }
                    return null;
                }
            }, DataManager.WRITE_SERIAL_EXECUTOR).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    try {
                        // A failure shows an error and leaves mIsCompleteSuccess false, so the
                        // finally block brings the form back.
                        if (task.isCancelled() || task.isFaulted()) {
                            DialogUtils.showShortUnknownError(getActivity(), task.getError());
                            return null;
                        }

                        mIsCompleteSuccess = true;
                    } finally {
                        // Busy is always cleared. A success while the fragment is paused waits for
                        // onResume, which checks mIsCompleteSuccess.
                        mIsBusy = false;
                        if (mIsCompleteSuccess) {
                            //convert success to Toast
                            if (isResumed()) {
                                handleCompletedSuccess();
                            }
                        } else {
                            updateBusyViews();
                        }
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        } catch (Exception ex) {
            // Catches exceptions thrown synchronously while validating or starting the submit, and
            // restores the form.
            mIsBusy = false;
            updateBusyViews();
            DialogUtils.showShortUnknownError(getActivity(), ex);
        }
    }

    /**
     * Shows the success toast and closes the dialog.
     */
    private void handleCompletedSuccess() {
        DialogUtils.showToast(getActivity(), R.string.toast_success_message, Toast.LENGTH_SHORT);
        dismiss();
    }
}
