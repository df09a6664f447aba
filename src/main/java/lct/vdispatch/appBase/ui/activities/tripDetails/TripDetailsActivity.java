/*
 * Shows one stored trip for one driver and offers signature, feedback, phone and map actions.
 * createIntent packs the driver and trip ids, and onCreate reads them back, loads both records
 * from Realm and fills every view in one pass. If either id or record is missing, the screen
 * closes. onResume refreshes only the signature button, so that button follows the trip's signed
 * and cancelled flags each time the screen returns to the foreground. The click handlers rely on
 * mTrip having been loaded and return at once when it is null.
 */
package lct.vdispatch.appBase.ui.activities.tripDetails;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import io.realm.Realm;

import java.text.DecimalFormat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.ui.activities.signature.SignatureActivity;
import lct.vdispatch.appBase.ui.core.BaseActivity;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.MapAppHelper;
import lct.vdispatch.appBase.utils.MoneyUtils;
import lct.vdispatch.appBase.utils.StringUtils;
import lct.vdispatch.appBase.utils.UiHelper;
import lct.vdispatch.appBase.utils.Utils;

public class TripDetailsActivity extends BaseActivity {

    //region FIELDS
    private TextView mTvScreenTitle, mTvBookingIdValue;
    private ImageView mImgPassengerAvatar;
    private TextView mTvPassengerName, mTvPassengerPhone;
    private TextView mTvFromAddress, mTvToAddress;
    private TextView mTvNotes;
    private TextView mTvFare, mTvPaid;
    private TextView mTvRateTitle, mTvComment;
    private RatingBar mRatingBar;
    private Button mBtnSignature;

    private Trip mTrip;
    private DriverDetails mDriver;
    //endregion

    //region Lifecycle
    public static Intent createIntent(Context context, DriverDetails driver, Trip trip) {
        Intent retVal = new Intent(context, TripDetailsActivity.class);
        retVal.putExtra("driver.id", driver.getId());
        retVal.putExtra("trip.id", trip.getId());
        return retVal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_details_activity);

        mTvScreenTitle = findViewById(R.id.tvScreenTitle);
        mTvBookingIdValue = findViewById(R.id.tvBookingIdValue);
        mImgPassengerAvatar = findViewById(R.id.imgPassengerAvatar);
        mTvPassengerName = findViewById(R.id.tvPassengerName);
        mTvPassengerPhone = findViewById(R.id.tvPassengerPhone);
        mTvFromAddress = findViewById(R.id.tvFromAddress);
        mTvToAddress = findViewById(R.id.tvToAddress);
        mTvFare = findViewById(R.id.tvFare);
        mTvPaid = findViewById(R.id.tvPaid);
        mTvNotes = findViewById(R.id.tvNotes);
        mBtnSignature = findViewById(R.id.btnSignature);

        mTvRateTitle = findViewById(R.id.tvRateTitle);
        mRatingBar = findViewById(R.id.ratingBar);
        mTvComment = findViewById(R.id.tvComment);

        // Get param
        Intent intent = getIntent();
        // Returning here skips finish() and leaves mTrip null. The null checks in
        // updateSignatureStatus and the click handlers cover this case.
        if (intent == null) return;

        String tripId = intent.getStringExtra("trip.id");
        if (TextUtils.isEmpty(tripId)) {
            this.finish();
            return;
        }

        Realm dbForView = getRealmForView();
        // A missing extra defaults to 0, and the driver query below then finishes the screen when
        // no driver has that id.
        final long driverId = intent.getLongExtra("driver.id", 0);
        mDriver = dbForView
                .where(DriverDetails.class)
                .equalTo("id", driverId)
                .findFirst();
        if (mDriver == null) {
            finish();
            return;
        }
        // Matching on both the trip id and the linked driver's id means a trip id from another
        // driver finds nothing and closes the screen.
        mTrip = dbForView.where(Trip.class)
                .equalTo("id", tripId)
                .equalTo("app_Driver.id", driverId)
                .findFirst();
        if (mTrip == null) {
            finish();
            return;
        }

        // The title falls back from departure time to received time. If both are null, the title
        // keeps its layout text.
        Long tripDate = mTrip.getDepartureAt();
        if (tripDate == null) {
            tripDate = mTrip.getApp_ReceivedAt();
        }
        if (tripDate != null) {
            String displayDate = DateTimeHelper.fromMillisUtc(tripDate).toString("MMM dd yyyy, hh:mma");
            mTvScreenTitle.setText(displayDate.toUpperCase());
        }

        Long callNo = mTrip.getNo();
        // For example, a call number of 42 becomes "CN-42". A null number leaves callNoStr null,
        // and the raw trip id is shown instead.
        final String callNoStr = callNo != null ? "CN-" + callNo : null;

        if (TextUtils.isEmpty(callNoStr)) {
            mTvBookingIdValue.setText(mTrip.getId());
        } else {
            mTvBookingIdValue.setText(callNoStr);

            // Keep Trip Id
            mTvBookingIdValue.setTag(mTrip.getId());
        }

        mTvBookingIdValue.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TextView textView = (TextView) v;
                String currentText = textView.getText().toString();

                // Each long-click swaps the shown text with the tag. For example, "CN-42" becomes
                // the trip id and the tag becomes "CN-42", so the next long-click swaps them back.
                String tagData = (String) textView.getTag();
                if (tagData != null) {
                    textView.setText(tagData);
                    textView.setTag(currentText);
                    textView.requestLayout();
                }

                // Copy text to clip board
                try {
                    StringBuilder builder = new StringBuilder();
                    // When both the call number and the trip id exist, both are copied whatever is
                    // currently shown. Otherwise only the text that was shown before the swap is
                    // copied.
                    if (!TextUtils.isEmpty(callNoStr) && !TextUtils.isEmpty(mTrip.getId())) {
                        builder.append(callNoStr);
                        builder.append("\r\n\r\n");
                        builder.append(mTrip.getId());
                        builder.append("\r\n");
                    } else {
                        builder.append(currentText);
                    }

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Trip Id", builder.toString());
                    clipboard.setPrimaryClip(clip);

                    DialogUtils.showToast(TripDetailsActivity.this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return true;
            }
        });

        String tripFrom = mTrip.getFromAddress();
        String tripTo = mTrip.getToAddress();
        if (TextUtils.isEmpty(tripTo)) {
            tripTo = getString(R.string.trip_address_not_provided);
        }
        mTvFromAddress.setText(tripFrom);
        mTvToAddress.setText(tripTo);

        // Show Notes
        String notes = mTrip.getNotes();
        if (!TextUtils.isEmpty(notes)) {
            mTvNotes.setVisibility(View.VISIBLE);
            mTvNotes.setText(getString(R.string.trip_notes_fmt, notes));
        } else {
            mTvNotes.setVisibility(View.GONE);
        }

        // Rating
        if (mTrip.getApp_RateByDriver() != null) {
            mRatingBar.setRating(mTrip.getApp_RateByDriver().floatValue());
        } else {
            // With no stored driver rating, the bar starts at 5.
            mRatingBar.setRating(5f);
        }
        String commentByDriver;
        if (!TextUtils.isEmpty(commentByDriver = mTrip.getApp_CommentByDriver()))
            mTvComment.setText(commentByDriver);
        else {
            mTvComment.setVisibility(View.GONE);
        }

        // Currency symbol
        String currencySymbol = mTrip.getCurrencySymbol();

        // The symbol falls back from the trip to the driver and then to "$". An empty string
        // counts as missing at each step.
        if (TextUtils.isEmpty(currencySymbol))
            currencySymbol = mDriver.getCurrencySymbol();

        if (TextUtils.isEmpty(currencySymbol))
            currencySymbol = "$";

        // 2 digits
        DecimalFormat df = new DecimalFormat("0.##");

        // Price
        Double tripPrice = mTrip.getApp_PriceByDriver();
        // A price set by the driver overrides the trip's own price. A null, zero or negative
        // result shows the fare label with an empty value.
        if (tripPrice == null)
            tripPrice = mTrip.getPrice();
        if (tripPrice != null && tripPrice > 0) {
            mTvFare.setText(getString(R.string.trip_fare_fmt, MoneyUtils.formatMoneyWithSymbol(tripPrice, currencySymbol)));
        } else {
            mTvFare.setText(getString(R.string.trip_fare_fmt, ""));
        }

        // Paid amount
        if (mTrip.getPaidAmount() > 0D) {
            StringBuilder sb = new StringBuilder(getString(R.string.trip_paid));
            sb.append(MoneyUtils.formatMoneyWithSymbol(mTrip.getPaidAmount(), currencySymbol));

            if (mTrip.getPaidFee() > 0D) {
                // The fee is a fraction of the paid amount. For example, a fee of 0.03 on 50 paid
                // shows "3%" and an added value of 1.5, both formatted with the currency symbol.
                String fee = df.format(mTrip.getPaidFee() * 100.0D) + "%";
                String valueFee = MoneyUtils.formatMoneyWithSymbol(mTrip.getPaidAmount() * mTrip.getPaidFee(), currencySymbol);
                sb.append(getString(R.string.trip_added_fee_fmt, fee, valueFee));
            }
            // The card suffix is appended only when the last-four value is non-empty.
            if (!TextUtils.isEmpty(mTrip.getPaidByCC_Last4())) {
                sb.append(getString(R.string.trip_paid_by_cc));
                sb.append(mTrip.getPaidByCC_Last4());
            }

            mTvPaid.setText(sb.toString());
        } else {
            mTvPaid.setVisibility(View.GONE);
        }

        // PASSENGER_NAME
        mTvPassengerName.setText(mTrip.getPassengerName());

        // PASSENGER_PHONE
        mTvPassengerPhone.setText(mTrip.getPassengerPhone());

        // Passenger avatar
        UiHelper.loadPassengerAvatar(mImgPassengerAvatar, mTrip, R.drawable.user_profile);

        // If Cancelled
        if (mTrip.isApp_Cancelled()) {
            mRatingBar.setVisibility(View.GONE);
            mTvRateTitle.setText(getString(R.string.trip_is_cancelled));
            mTvRateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mTvRateTitle.setTextColor(Color.DKGRAY);
            mTvComment.setVisibility(View.GONE);
        }

        // If Cannot rate -> Hide Rating functionality
        if (BoolUtils.isFalseOrNull(mDriver.getCanRate())) {
            mTvRateTitle.setVisibility(View.GONE);
            mRatingBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, not only after onCreate, so the button reflects the trip's
        // current signed state when the user comes back from another screen.
        updateSignatureStatus();
    }

    private void updateSignatureStatus() {
        // Both fields can be null when onCreate returned early.
        if (mTrip == null || mBtnSignature == null) return;

        // A cancelled trip, or one with a negative-leave time set, hides the button entirely. Only
        // the remaining trips can be signed.
        if (mTrip.isApp_Cancelled() || mTrip.getApp_NegativeLeaveAt() != null) {
            mBtnSignature.setVisibility(View.GONE);
            return;
        }

        mBtnSignature.setVisibility(View.VISIBLE);
        // Once the trip is signed, the button stays visible but disabled with the synced label.
        if (mTrip.isSigned()) {
            mBtnSignature.setEnabled(false);
            mBtnSignature.setText(R.string.btn_signature_synced);
        } else {
            mBtnSignature.setEnabled(true);
            mBtnSignature.setText(R.string.btn_signature);
        }
    }

    //endregion

    //region Button handlers
    public void btnSignature_Clicked(View v) {
        if (mTrip == null) return;

        startActivity(SignatureActivity.createTripSignatureIntent(this, mDriver, mTrip));
    }

    public void btnReport_Clicked(View v) {
        if (mTrip == null) return;
        startActivity(FeedbackActivity.createIntent(this, mDriver, mTrip));
    }

    public void tvPassengerPhone_Clicked(View v) {
        if (mTrip == null) return;
        // The dialer receives the trimmed value of getPhone, which is a separate getter from the
        // getPassengerPhone value shown on screen.
        Utils.openPhoneScreen(this, StringUtils.trim(mTrip.getPhone()));
    }

    public void lyFromAddress_Clicked(View v) {
        if (mTrip == null) return;
        // The map opens at the stored pickup coordinates, with the address passed as the label.
        MapAppHelper.open(this, mTrip.getFromLat(), mTrip.getFromLon(), mTrip.getFromAddress());
    }

    public void lyToAddress_Clicked(View v) {
        if (mTrip == null) return;
        // The same call is made for the drop-off point, using its stored coordinates and address.
        MapAppHelper.open(this, mTrip.getToLat(), mTrip.getToLon(), mTrip.getToAddress());
    }
    //endregion

}
