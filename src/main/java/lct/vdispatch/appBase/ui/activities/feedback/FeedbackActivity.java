/*
 * Collects a free-text feedback message from a driver and hands it to SubmitFeedbackDialogFragment
 * for sending. Each intent factory sets a "type" extra: general support, an issue report about a
 * trip, or a follow-up to a low app rating. onCreate reads the type back together with the driver
 * and, for trips, the trip from Realm, and closes the screen when either is missing. On submit the
 * text is validated and packed into one request model, together with rating or trip and passenger
 * details by type and the driver's details. The activity closes when the dialog reports success.
 */
package lct.vdispatch.appBase.ui.activities.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.realm.Realm;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprFeedbackCreateRequestModel;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.core.BaseActivity;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.Utils;

public class FeedbackActivity extends BaseActivity implements SubmitFeedbackDialogFragment.Listener {
  /**
   * These values are written to the "type" extra by the createIntent overloads. They choose the
   * screen title and which extra details go out with the feedback.
   */
  private static final int TYPE_NORMAL = 0;
  private static final int TYPE_TRIP = 1;
  private static final int TYPE_BAD_RATING = 2;

  private DriverDetails mDriver;
  private Trip mTrip;
  private TextView mTvScreenTitle;
  private EditText mEdFeedback;
  private int mType;
  private int mRating;


  public static Intent createIntent(Context context, DriverDetails driver) {
    Intent intent = new Intent(context, FeedbackActivity.class);
    intent.putExtra("type", TYPE_NORMAL);
    intent.putExtra("driver.id", driver.getId());
    return intent;
  }

  public static Intent createIntent(Context context, DriverDetails driver, Trip trip) {
    Intent intent = new Intent(context, FeedbackActivity.class);
    intent.putExtra("type", TYPE_TRIP);
    intent.putExtra("driver.id", driver.getId());
    intent.putExtra("trip.id", trip.getId());
    return intent;
  }

  public static Intent createIntent(Context context, DriverDetails driver, int rating) {
    Intent intent = new Intent(context, FeedbackActivity.class);
    intent.putExtra("type", TYPE_BAD_RATING);
    intent.putExtra("driver.id", driver.getId());
    intent.putExtra("rating", rating);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    if (intent == null) {
      finish();
      return;
    }

    Realm realm = getRealmForView();

    long driverId = intent.getLongExtra("driver.id", 0);
    // A missing "driver.id" extra reads as 0. If no driver row matches, the screen closes before
    // any layout is set.
    mDriver = realm.where(DriverDetails.class).equalTo("id", driverId).findFirst();
    if (mDriver == null) {
      finish();
      return;
    }

    setContentView(R.layout.feedback_activity);

    mTvScreenTitle = findViewById(R.id.tvScreenTitle);
    mEdFeedback = findViewById(R.id.edFeedback);
    // Restores text typed before recreation from the "ed_fb" key written in onSaveInstanceState.
    if (savedInstanceState != null) {
      mEdFeedback.setText(savedInstanceState.getString("ed_fb", null));
    }

    // Any type value other than the three constants closes the screen in the default case.
    mType = intent.getIntExtra("type", TYPE_NORMAL);
    switch (mType) {
      case TYPE_NORMAL:
        mTvScreenTitle.setText(R.string.act_feedback_support_title);
        break;

      case TYPE_TRIP:
        mTvScreenTitle.setText(R.string.act_feedback_issue_report_title);

        String tripId = intent.getStringExtra("trip.id");
        // If the trip is not found in the local Realm, the screen closes.
        mTrip = realm.where(Trip.class).equalTo("id", tripId).findFirst();
        if (mTrip == null) {
          finish();
          return;
        }
        break;

      case TYPE_BAD_RATING:
        mTvScreenTitle.setText(R.string.act_feedback_issue_report_title);
        mEdFeedback.setHint(R.string.act_feedback_bad_rate_suggest_hint);
        // The rating defaults to 0 when the extra is absent; it is sent only for the bad-rating
        // type.
        mRating = intent.getIntExtra("rating", 0);
        break;

      default:
        finish();
        return;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // mEdFeedback is still null when onCreate closed the screen before setting the layout, so
    // nothing is saved then.
    if (mEdFeedback != null) {
      outState.putString("ed_fb", mEdFeedback.getText().toString());
    }
  }

  @SuppressWarnings("unused")
  public void btnSubmit_Clicked(View view) {
    // The text is trimmed before the checks, so whitespace-only input counts as empty. The limit
    // is 300 characters after trimming, e.g. 301 shows the too-long toast.
    String textFeedback = mEdFeedback.getText().toString().trim();
    if (TextUtils.isEmpty(textFeedback)) {
      Toast.makeText(this, R.string.act_feedback_content_required, Toast.LENGTH_SHORT).show();
      return;
    }
    if (textFeedback.length() > 300) {
      Toast.makeText(this, R.string.act_feedback_content_so_long, Toast.LENGTH_SHORT).show();
      return;
    }

    // Sections that do not apply to the type stay null in the request, e.g. a support message
    // carries only the driver details and the text.
    DprFeedbackCreateRequestModel.RatingDetails ratingValues = null;
    DprFeedbackCreateRequestModel.TripDetails tripValues = null;
    DprFeedbackCreateRequestModel.PassengerDetails passengerValues = null;
    switch (mType) {
      case TYPE_BAD_RATING:
        ratingValues = new DprFeedbackCreateRequestModel.RatingDetails();
        ratingValues.rating = mRating;
        break;

      case TYPE_TRIP:
        if (mTrip != null) {
          tripValues = new DprFeedbackCreateRequestModel.TripDetails();
          tripValues.id = mTrip.getId();
          tripValues.call_no = mTrip.getNo();
          tripValues.status = mTrip.getStatus();
          tripValues.from = mTrip.getFromAddress();
          tripValues.to = mTrip.getToAddress();
          tripValues.rate = mTrip.getApp_RateByDriver();
          tripValues.comments = mTrip.getApp_CommentByDriver();
          tripValues.estimate_price = mTrip.getPrice();
          tripValues.price = mTrip.getApp_PriceByDriver();
          tripValues.paid = mTrip.getPaidAmount();

          // Only non-null timestamps are converted with DateTimeHelper.fromMillisUtc. A null
          // departure or received time leaves that field unset.
          Long date = mTrip.getDepartureAt();
          if (date != null) {
            tripValues.departure_at = DateTimeHelper.fromMillisUtc(date);
          }
          date = mTrip.getApp_ReceivedAt();
          if (date != null) {
            tripValues.received_at = DateTimeHelper.fromMillisUtc(date);
          }

          passengerValues = new DprFeedbackCreateRequestModel.PassengerDetails();
          passengerValues.name = mTrip.getPassengerName();
          passengerValues.phone = mTrip.getPassengerPhone();
          passengerValues.avatar = mTrip.getPassengerAvatar();
        }
        break;

      default:
        // do nothing
    }

    DprFeedbackCreateRequestModel.DriverDetails driverValues = null;
    if (mDriver != null) {
      driverValues = new DprFeedbackCreateRequestModel.DriverDetails();
      driverValues.driver_no = mDriver.getUnitNumber();
      driverValues.name = mDriver.getName();
      driverValues.phone = mDriver.getPhone();
      driverValues.plate = mDriver.getPlate();
    }

    DprFeedbackCreateRequestModel requestModel = new DprFeedbackCreateRequestModel();
    requestModel.app_rating = ratingValues;
    requestModel.trip = tripValues;
    requestModel.passenger = passengerValues;
    requestModel.driver = driverValues;
    requestModel.text = textFeedback;

    // The dialog sends the request and, on success, calls back onSubmitFeedbackSuccess here
    // through its Listener interface.
    SubmitFeedbackDialogFragment dlg = SubmitFeedbackDialogFragment.create(mDriver, requestModel);
    dlg.show(getSupportFragmentManager(), "submit-dialog");
  }

  @SuppressWarnings("unused")
  public void btnCallSupport_Clicked(View view) {
    Utils.openPhoneScreen(this, mDriver.getSupportPhone());
  }

  @Override
  public void onSubmitFeedbackSuccess() {
    finish();

    // The thank-you toast shows for support and bad-rating feedback but not for trip issue
    // reports.
    if (mType != TYPE_TRIP) {
      DialogUtils.showToast(this, R.string.act_feedback_thanks, Toast.LENGTH_SHORT);
    }
  }
}
