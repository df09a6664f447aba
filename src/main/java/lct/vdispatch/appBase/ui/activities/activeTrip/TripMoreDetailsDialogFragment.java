/*
 * Shows a read-only dialog for one trip, looked up in Realm by the driver id and trip id stored in
 * the fragment arguments. A change listener on the managed trip refreshes the addresses,
 * passenger, notes, fare and payment lines. Tapping an address opens a map app at that point, and
 * tapping the phone opens the dialer. Listeners are removed in onDestroyView and again at the
 * start of each createDialog, so a re-created dialog never stacks them.
 */
package lct.vdispatch.appBase.ui.activities.activeTrip;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.ObjectChangeSet;
import io.realm.RealmModel;
import io.realm.RealmObjectChangeListener;

import java.text.DecimalFormat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.core.BaseDialogFragment;
import lct.vdispatch.appBase.utils.MapAppHelper;
import lct.vdispatch.appBase.utils.MoneyUtils;
import lct.vdispatch.appBase.utils.StringUtils;
import lct.vdispatch.appBase.utils.UiHelper;
import lct.vdispatch.appBase.utils.Utils;

//
//  This dialog shows the latest trip details: addresses, passenger, fare, payment and notes.
//
public class TripMoreDetailsDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private Trip mTrip;
    private TextView mTvFromAddress;
    private TextView mTvToAddress;
    private TextView mTvFare;
    private TextView mTvPaid;
    private TextView mTvPassengerName;
    private TextView mTvPassengerPhone;
    private TextView mTvNotes;
    private ImageView mImgPassengerAvatar;

    // the driver is used for the fallback [CurrencySymbol].
    private DriverDetails mDriver;

    /**
     * Ids go into the arguments Bundle, so a system-recreated fragment can query its data again.
     */
    public static TripMoreDetailsDialogFragment create(long driverId, String tripId) {
        Bundle args = new Bundle();
        args.putLong("driver.id", driverId);
        args.putString("trip.id", tripId);
        TripMoreDetailsDialogFragment dlg = new TripMoreDetailsDialogFragment();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    protected Dialog createDialog(Bundle bundle) {

        // Drops listeners left from an earlier createDialog call before new objects are queried.
        if (mDriver != null) {
            mDriver.removeAllChangeListeners();
            mDriver = null;
        }
        if (mTrip != null) {
            mTrip.removeAllChangeListeners();
            mTrip = null;
        }

        Bundle args = getArguments();
        if (args != null) {
            long driverId = args.getLong("driver.id");
            // If no row matches, findFirst returns null and the dialog is dismissed below.
            mDriver = getRealmForView().where(DriverDetails.class).equalTo("id", driverId).findFirst();

            String tripId = args.getString("trip.id");
            mTrip = getRealmForView().where(Trip.class).equalTo("id", tripId).findFirst();
        }

        if (mDriver == null || mTrip == null) {
            dismiss();
            return null;
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.trip_more_details_dialog, null);

        mImgPassengerAvatar = view.findViewById(R.id.imgPassengerAvatar);
        mTvPassengerName = view.findViewById(R.id.tvPassengerName);
        mTvPassengerPhone = view.findViewById(R.id.tvPassengerPhone);
        mTvFromAddress = view.findViewById(R.id.tvFromAddress);
        mTvToAddress = view.findViewById(R.id.tvToAddress);
        mTvFare = view.findViewById(R.id.tvFare);
        mTvPaid = view.findViewById(R.id.tvPaid);
        mTvNotes = view.findViewById(R.id.tvNotes);

        mTvFromAddress.setOnClickListener(this);
        mTvToAddress.setOnClickListener(this);
        mTvPassengerPhone.setOnClickListener(this);

        // show() already displays the dialog here. There is no title, only the custom view and an
        // OK button.
        Dialog dialog = new MaterialDialog.Builder(getActivity())
                .customView(view, false)
                .positiveText(android.R.string.ok)
                .show();

        // Only trip changes trigger a refresh. A change to the driver, such as its currency
        // symbol, shows up only on the next trip change.
        mTrip.addChangeListener(new RealmObjectChangeListener<RealmModel>() {
            @Override
            public void onChange(RealmModel trip, ObjectChangeSet changeSet) {
                onTripChanged();
            }
        });
        // Fills the views immediately, since the listener fires only on later changes.
        onTripChanged();
        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (mTvFromAddress != null) {
            mTvFromAddress.setOnClickListener(null);
        }
        if (mTvToAddress != null) {
            mTvToAddress.setOnClickListener(null);
        }
        if (mTvPassengerPhone != null) {
            mTvPassengerPhone.setOnClickListener(null);
        }
        if (mTrip != null) {
            mTrip.removeAllChangeListeners();
            mTrip = null;
        }
        if (mDriver != null) {
            mDriver.removeAllChangeListeners();
            mDriver = null;
        }

        super.onDestroyView();
    }

    private void onTripChanged() {
        try {

            // isValid is false once the row is deleted or its Realm is closed. Reading it then
            // would throw, so the refresh stops.
            if (mImgPassengerAvatar == null || isFragmentViewDestroyed() ||
                    mDriver == null || !mDriver.isValid() ||
                    mTrip == null || !mTrip.isValid()) {
                return;
            }

            String fromAddress = mTrip.getFromAddress();
            String toAddress = mTrip.getToAddress();
            // Only the destination gets a placeholder text; an empty origin shows blank.
            if (TextUtils.isEmpty(toAddress)) {
                toAddress = getString(R.string.trip_address_not_provided);
            }

            mTvFromAddress.setText(fromAddress);
            mTvToAddress.setText(toAddress);

            mTvPassengerName.setText(mTrip.getPassengerName());
            mTvPassengerPhone.setText(mTrip.getPassengerPhone());
            UiHelper.loadPassengerAvatar(mImgPassengerAvatar, mTrip, R.drawable.user_profile);

            String notes = mTrip.getNotes();
            if (notes == null) {
                notes = "";
            }

            mTvNotes.setText(getString(R.string.trip_notes_fmt, notes));

            // Currency falls back from the trip, to the driver, to "$".
            String symbol = mTrip.getCurrencySymbol();
            if (TextUtils.isEmpty(symbol)) {
                symbol = mDriver.getCurrencySymbol();
            }
            if (TextUtils.isEmpty(symbol)) {
                symbol = "$";
            }

            Double priceDouble = mTrip.getApp_PriceByDriver();
            if (priceDouble == null) {
                priceDouble = mTrip.getPrice();
            }

            // A missing, zero or negative price shows "?". For example, with App_PriceByDriver
            // null and price 0.0 the fare reads "?".
            if (priceDouble != null && priceDouble > 0.0) {
                mTvFare.setText(getString(R.string.trip_fare_fmt, MoneyUtils.formatMoneyWithSymbol(priceDouble, symbol)));
            } else {
                mTvFare.setText(getString(R.string.trip_fare_fmt, "?"));
            }

            // The paid line appears only for a positive amount. With a paid amount of 20.0 and a
            // fee of 0.035, "0.##" renders 3.5000000000000004 as "3.5%" and the fee amount is 20 ×
            // 0.035 = 0.7.
            if (mTrip.getPaidAmount() > 0.0) {
                StringBuilder builder = new StringBuilder(getString(R.string.trip_paid));
                builder.append(MoneyUtils.formatMoneyWithSymbol(mTrip.getPaidAmount(), symbol));

                if (mTrip.getPaidFee() > 0.0) {
                    String feePercent = new DecimalFormat("0.##").format(mTrip.getPaidFee() * 100D) + "%";
                    String feeAmount = MoneyUtils.formatMoneyWithSymbol(mTrip.getPaidAmount() * mTrip.getPaidFee(), symbol);
                    builder.append(getString(R.string.trip_added_fee_fmt, feePercent, feeAmount));
                }
                // The card's last four digits are appended only when present.
                if (!TextUtils.isEmpty(mTrip.getPaidByCC_Last4())) {
                    builder.append(getString(R.string.trip_paid_by_cc)).append(mTrip.getPaidByCC_Last4());
                }

                mTvPaid.setText(builder.toString());
                mTvPaid.setVisibility(View.VISIBLE);

            } else {
                mTvPaid.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            // Any failure during a refresh is logged and can leave the views partly updated.
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatch compares view identity against the three listened-to TextViews.
        if (v == mTvFromAddress) {
            lyFromAddress_Clicked(v);

        } else if (v == mTvToAddress) {
            lyToAddress_Clicked(v);

        } else if (v == mTvPassengerPhone) {
            tvPassengerPhone_Clicked(v);
        }
    }

    private void lyFromAddress_Clicked(View view) {
        if (mTrip == null) {
            return;
        }

        // The coordinates may be null and are passed on unchanged, along with the address text.
        Double lat = mTrip.getFromLat();
        Double lon = mTrip.getFromLon();
        String addr = mTrip.getFromAddress();
        MapAppHelper.open(getActivity(), lat, lon, addr);
    }

    private void lyToAddress_Clicked(View view) {
        if (mTrip == null) {
            return;
        }

        Double lat = mTrip.getToLat();
        Double lon = mTrip.getToLon();
        String addr = mTrip.getToAddress();
        MapAppHelper.open(getActivity(), lat, lon, addr);
    }

    /**
     * Unlike the two address handlers, this one is public.
     */
    public void tvPassengerPhone_Clicked(View view) {
        if (mTrip == null) {
            return;
        }

        // The number shown is the one dialled, trimmed before the dialer opens.
        String strPhone = StringUtils.trim(mTrip.getPassengerPhone());
        Utils.openPhoneScreen(getActivity(), strPhone);
    }
}
