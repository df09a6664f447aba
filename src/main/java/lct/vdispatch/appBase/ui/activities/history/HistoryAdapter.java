/*
 * Shows each Trip from a live Realm collection as a row of up to five text lines plus an icon, and
 * opens trip details when a row is tapped. Passing true to the superclass turns on automatic
 * updates, so the list follows changes to the collection such as the soft deletes made by
 * HistoryActivity. Each holder keeps the trip it last bound, which the click handler and the
 * activity's swipe handler both read. Date and time formatters are fetched once per adapter and
 * reused for every row.
 */
package lct.vdispatch.appBase.ui.activities.history;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.activities.tripDetails.TripDetailsActivity;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.MoneyUtils;
import lct.vdispatch.appBase.utils.UiHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class HistoryAdapter extends RealmRecyclerViewAdapter<Trip, HistoryAdapter.ItemViewHolder> {
    private final Context mContext;
    /**
     * Supplies the fallback currency symbol in bind and is passed to the trip details screen on
     * tap.
     */
    private DriverDetails mDriver;
    private final DateTimeFormatter mDateFormat;
    private final DateTimeFormatter mTimeFormat;

    public HistoryAdapter(Context context, DriverDetails driver, OrderedRealmCollection<Trip> data) {
        super(data, true);

        mContext = context;
        mDriver = driver;
        mDateFormat = DateTimeHelper.getDateFormatterForDisplay();
        mTimeFormat = DateTimeHelper.getTimeFormatterForDisplay();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_item, viewGroup, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int i) {
        final Trip trip = getItem(i);
        itemViewHolder.bind(trip);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImgIcon;

        private TextView mTvLine1;
        private TextView mTvLine2;
        private TextView mTvLine3;
        private TextView mTvLine4;
        private TextView mTvLine5;

        /**
         * The trip shown by this holder, replaced on every bind; null until the first bind.
         */
        private Trip mTrip;

        ItemViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Anything thrown while building or starting the intent is printed instead of
                    // crashing, so a bad tap simply does nothing.
                    try {
                        // mTrip is null before the first bind, and both values are needed to build
                        // the details intent.
                        if(mDriver != null && mTrip != null) {
                            final Intent in = TripDetailsActivity.createIntent(mContext, mDriver, mTrip);
                            mContext.startActivity(in);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });

            mTvLine1 = itemView.findViewById(R.id.tvLine1);
            mTvLine2 = itemView.findViewById(R.id.tvLine2);
            mTvLine3 = itemView.findViewById(R.id.tvLine3);
            mTvLine4 = itemView.findViewById(R.id.tvLine4);
            mTvLine5 = itemView.findViewById(R.id.tvLine5);

            mImgIcon = itemView.findViewById(R.id.imgIcon);
        }

        void bind(Trip trip) {
            mTrip = trip;

            final String origin = trip.getFromAddress();
            final String destination = trip.getToAddress();

            final Context context = mTvLine1.getContext();

            mTvLine1.setText(context.getString(R.string.trip_pickup_fmt, ": " + origin));
            if (TextUtils.isEmpty(destination)) {
                mTvLine2.setText(context.getString(R.string.trip_drop_off_is_not_provided));
            } else {
                mTvLine2.setText(context.getString(R.string.trip_drop_off_fmt, ": " + destination));
            }

            // The driver-entered price wins over the trip price; a null, zero or negative result
            // hides the price line.
            Double price = trip.getApp_PriceByDriver();
            if (price == null) {
                price = trip.getPrice();
            }
            if (price == null || price <= 0) {
                mTvLine3.setVisibility(View.GONE);
            }
            else {
                // Currency falls back from the trip's symbol to the driver's, then to "$" when
                // both are empty.
                String tripCurrency = trip.getCurrencySymbol();
                if (TextUtils.isEmpty(tripCurrency)) {
                    tripCurrency = mDriver.getCurrencySymbol();
                }
                if (TextUtils.isEmpty(tripCurrency)) {
                    tripCurrency = "$";
                }
                String priceText = context.getString(R.string.trip_price);

                priceText = priceText + MoneyUtils.formatMoneyWithSymbol(price, tripCurrency);

                final Double paidAmount = trip.getPaidAmount();
                // The paid part is appended only for a positive amount, e.g. price 25 and paid 10
                // give the trip_price text, 25 formatted, the trip_pay_via_system text, then 10
                // formatted.
                if (paidAmount != null && paidAmount > 0) {
                    priceText = priceText + context.getString(R.string.trip_pay_via_system)
                            + MoneyUtils.formatMoneyWithSymbol(paidAmount, tripCurrency);
                }

                mTvLine3.setText(priceText);
                mTvLine3.setVisibility(View.VISIBLE);
            }

            final DateTime tripMadeAt = DateTimeHelper.fromMillisUtc(trip.getApp_ReceivedAt());
            // Without a received time the line is hidden; otherwise it reads as time, then date,
            // split by a comma.
            if (tripMadeAt == null) {
                mTvLine4.setVisibility(View.GONE);
            }
            else {
                mTvLine4.setVisibility(View.VISIBLE);
                mTvLine4.setText(String.format("%s, %s", mTimeFormat.print(tripMadeAt), mDateFormat.print(tripMadeAt)));
            }

            // Holders are reused for other trips, so every branch here sets visibility explicitly.
            // The status line shows for a cancelled or no-show trip, and cancelled wins when both
            // apply.
            if (!trip.isApp_Cancelled() && trip.getApp_NegativeLeaveAt() == null) {
                mTvLine5.setVisibility(View.GONE);
            }
            else {
                mTvLine5.setTypeface(Typeface.DEFAULT_BOLD);

                if (trip.isApp_Cancelled()) {
                    mTvLine5.setText(context.getString(R.string.trip_cancelled));
                } else {
                    mTvLine5.setText(context.getString(R.string.trip_no_show));
                }


                mTvLine5.setVisibility(View.VISIBLE);
            }

            // The icon is shown only when UiHelper.loadTripIcon reports true.
            if (UiHelper.loadTripIcon(mImgIcon, trip)) {
                mImgIcon.setVisibility(View.VISIBLE);
            }
            else {
                mImgIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Read by the activity's swipe handler to find which trip to delete.
         */
        public Trip getTrip() {
            return mTrip;
        }
    }
}
