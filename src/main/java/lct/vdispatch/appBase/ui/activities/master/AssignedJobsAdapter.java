/*
 * Shows a driver's trips in a list that Realm keeps up to date, one row per Trip. bind fills each
 * row with its addresses, notes, price and pickup or drop-off time, and an icon. Tapping a row
 * queues a database transaction that makes that trip the driver's current trip and remembers the
 * previous current trip's id. The row's last bound trip, together with the driver passed to the
 * constructor, is the state the click handler reads.
 */
package lct.vdispatch.appBase.ui.activities.master;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;

import java.util.concurrent.CancellationException;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.MoneyUtils;
import lct.vdispatch.appBase.utils.UiHelper;
import lct.vdispatch.appBase.utils.ViewFontSettingHelper;

public class AssignedJobsAdapter extends RealmRecyclerViewAdapter<Trip, AssignedJobsAdapter.ItemViewHolder> {
    //region Fields
    private DriverDetails mDriver;
    //endregion

    //region Construct
    AssignedJobsAdapter(DriverDetails driver, @Nullable OrderedRealmCollection<Trip> data) {
        // The second argument turns on auto-update, so the adapter refreshes itself from the
        // collection's Realm change notifications.
        super(data, true);

        mDriver = driver;
    }
    //endregion

    //region RealmRecyclerViewAdapter
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.assigned_jobs_item, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        Trip obj = getItem(position);
        holder.bind(obj);
    }
    //endregion

    //region Trip ViewHolder
    class ItemViewHolder extends RecyclerView.ViewHolder {
        //region Fields
        private TextView mTvFromAddress;
        private TextView mTvToAddress;
        private TextView mTvTime;
        private View mLyNotes;
        private TextView mTvNotes;
        private View mLyPrice;
        private TextView mTvPrice;
        private TextView mTvInfo;
        private ImageView mImgIcon;
        //endregion

        //region Fields
        private ViewFontSettingHelper mViewFontSettingHelper;
        /**
         * Set on every bind and read by the click listener, so a tap always acts on the trip this
         * holder currently shows.
         */
        private Trip mTrip;
        //endregion

        //region Construct
        ItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Make the selected trip the driver's current trip:
                    if (mDriver == null || mTrip == null) {
                        return;
                    }

                    // Only primitive ids are captured. The trip and driver are looked up again
                    // inside the transaction's own Realm instead of reusing these managed objects.
                    final long driverId = mDriver.getId();
                    final String tripId = mTrip.getId();
                    DataManager.queueTransaction(new DataManager.SimpleDbTransaction<Void>() {
                        @Override
                        public Void execute(@NonNull Realm realm) throws Throwable {
                            Trip trip = realm.where(Trip.class).equalTo("id", tripId).findFirst();
                            DriverDetails driver = realm.where(DriverDetails.class).equalTo("id", driverId).findFirst();
                            if (trip == null || driver == null) {
                                // Ends the transaction by throwing when either record is no longer
                                // in the database.
                                throw new CancellationException();
                            }
                            Trip currentTrip = driver.getApp_CurrentTrip();

                            // Current trip markup:
                            if (currentTrip != null) {
                                // The outgoing current trip's id is stored before it is replaced,
                                // so the previous trip stays identifiable.
                                driver.setApp_LastTripId(currentTrip.getId());
                            }

                            // Trip markup:
                            trip.setApp_LastActiveAt(DateTimeHelper.millisUtcNow());

                            // Refresh Current trip:
                            driver.setApp_CurrentTrip(trip);
                            return null;
                        }
                    });
                }
            });

            mTvFromAddress = itemView.findViewById(R.id.tvFromAddress);
            mTvToAddress = itemView.findViewById(R.id.tvToAddress);

            mTvTime = itemView.findViewById(R.id.tvTime);
            mLyNotes = itemView.findViewById(R.id.lyNotes);
            mTvNotes = itemView.findViewById(R.id.tvNotes);
            mLyPrice = itemView.findViewById(R.id.lyPrice);
            mTvPrice = itemView.findViewById(R.id.tvPrice);
            mTvInfo = itemView.findViewById(R.id.tvInfo);

            mImgIcon = itemView.findViewById(R.id.imgIcon);

            mViewFontSettingHelper = new ViewFontSettingHelper(mTvFromAddress,
                    mTvToAddress, mTvTime, mTvNotes, mTvInfo);
        }
        //endregion

        @SuppressLint("SetTextI18n")
        void bind(final Trip trip) {
            // The font size is re-applied on every bind, so a full rebind after a font-size change
            // picks up the new size.
            mViewFontSettingHelper.updateFontSize();
            mTrip = trip;
            Context context = mTvFromAddress.getContext();

            // Addresses
            mTvFromAddress.setText(fixAddress(context, trip.getFromAddress()));
            mTvToAddress.setText(fixAddress(context, trip.getToAddress()));

            // Note:
            String tripNotes = trip.getNotes();
            if (TextUtils.isEmpty(tripNotes)) {
                mLyNotes.setVisibility(View.GONE);
                mTvNotes.setText(null);
            } else {
                mLyNotes.setVisibility(View.VISIBLE);
                mTvNotes.setText(context.getString(R.string.trip_notes_fmt, tripNotes));
            }

            Double minutesToPickup;
            int fmtResId;
            // Before pickup the minutes come from the app's estimate, falling back to the server's
            // value, and use the pickup format. After pickup the drop-off estimate and drop-off
            // format are used. For example, with pickup time null, app estimate null and server
            // value 12.0, the row shows 12 minutes with the pickup format.
            if (trip.getApp_PickupAt() == null) {
                minutesToPickup = trip.getApp_MinutesToPickup();
                if (minutesToPickup == null) {
                    minutesToPickup = trip.getMinutesToPickup();
                }
                fmtResId = R.string.trip_minutes_to_pickup_fmt;
            } else {
                minutesToPickup = trip.getApp_MinutesToDropOff();
                fmtResId = R.string.trip_minutes_to_drop_fmt;
            }

            // Price
            final Double price = mTrip.getApp_PriceByDriver() != null
                    ? mTrip.getApp_PriceByDriver() : mTrip.getPrice();
            // Only a positive price shows the price row. A null, zero or negative price hides it.
            if (price != null && !(price <= 0)) {
                mLyPrice.setVisibility(View.VISIBLE);
                String currencySymbol = mTrip.getCurrencySymbol();
                // The currency symbol falls back from trip to driver to "$". For example, if both
                // the trip and the driver have an empty symbol, the amount is formatted with "$".
                if (TextUtils.isEmpty(currencySymbol)) {
                    currencySymbol = mDriver.getCurrencySymbol();
                }
                if (TextUtils.isEmpty(currencySymbol)) {
                    currencySymbol = "$";
                }
                // The text is the trimmed label resource, a colon and a space, then the amount
                // formatted with the chosen symbol.
                String text = context.getString(R.string.trip_price).trim() + ": " + MoneyUtils.formatMoneyWithSymbol(price, currencySymbol);
                mTvPrice.setText(text);
            } else {
                mLyPrice.setVisibility(View.GONE);
            }

            // Time data:
            UiHelper.TimeStringData timeData = UiHelper.timeDataStringFromMinutes(minutesToPickup);
            mTvTime.setText(timeData.shortString);
            mTvInfo.setText(context.getString(fmtResId, timeData.longString));

            // icon:
            if (UiHelper.loadTripIcon(mImgIcon, trip)) {
                mImgIcon.setVisibility(View.VISIBLE);
            } else {
                mImgIcon.setVisibility(View.GONE);
            }
        }

        private String fixAddress(Context context, String address) {
            // A null or empty address is replaced by a "not provided" string, so the row never
            // shows an empty address line.
            if (TextUtils.isEmpty(address)) {
                return context.getString(R.string.trip_address_not_provided);
            }
            return address;
        }
    }
    //endregion
}
