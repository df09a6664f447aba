/*
 * Asks the user to rate the app for one driver and routes the answer: a low rating opens the
 * feedback screen carrying that rating, and a top rating opens the app's store page. The driver
 * travels only as its id under "driver.id". It is looked up again in Realm each time the dialog is
 * built. It is also written back to the saved state so a recreated fragment can find it.
 */
package lct.vdispatch.appBase.ui.activities.appRating;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.ui.core.BaseDialogFragment;
import lct.vdispatch.appBase.utils.Utils;

public class AppRatingDialogFragment extends BaseDialogFragment {
  private long mDriverId;
  private DriverDetails mDriver;

  @Override
  protected Dialog createDialog(Bundle savedInstanceState) {
    // Arguments set by create take priority and the saved state bundle is only a fallback. With
    // neither bundle, or with no matching driver row, the fragment dismisses itself and builds no
    // dialog.
    Bundle args = getArguments();
    if (args == null) {
      args = savedInstanceState;
    }
    if (args == null) {
      dismiss();
      return null;
    }

    mDriverId = args.getLong("driver.id");
    mDriver = getRealmForView().where(DriverDetails.class).equalTo("id", mDriverId).findFirst();
    if (mDriver == null) {
      dismiss();
      return null;
    }

    @SuppressLint("InflateParams") View dlgView = LayoutInflater.from(getActivity()).inflate(R.layout.app_rating_dialog, null, false);
    final RatingBar ratingBar = dlgView.findViewById(R.id.ratingBar);
    try {
      // Any exception from tinting the stars is only logged, so the dialog is still built with the
      // default star colours.
      DrawableCompat.setTint(ratingBar.getProgressDrawable(), ContextCompat.getColor(getActivity(), R.color.darkYellow));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return new AlertDialog.Builder(getActivity())
      .setTitle(R.string.dlg_app_rating_title)
      .setView(dlgView)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          try {
            // A progress below 5 opens FeedbackActivity with that value as the rating, e.g. 3
            // gives a bad-rating feedback screen for rating 3. A value of 5 or more opens the
            // market page instead.
            int ratingValue = ratingBar.getProgress();
            if (ratingValue < 5) {
              Intent intent = FeedbackActivity.createIntent(getActivity(), mDriver, ratingValue);
              getActivity().startActivity(intent);
            } else {
              Utils.openAppOnMarket(getActivity());
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      })
      .setNegativeButton(android.R.string.cancel, null)
      .show();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Only the id is saved; createDialog reads it back from this bundle when the fragment has no
    // arguments.
    outState.putLong("driver.id", mDriverId);
  }

  public static AppRatingDialogFragment create(DriverDetails driver) {
    Bundle args = new Bundle();
    args.putLong("driver.id", driver.getId());

    AppRatingDialogFragment fragment = new AppRatingDialogFragment();
    fragment.setArguments(args);

    return fragment;
  }
}
