package lct.vdispatch.appBase.ui.activities.master;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.lang.ref.WeakReference;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.ScheduledTrip;
import lct.vdispatch.appBase.ui.userInteractions.UserInteraction;
import lct.vdispatch.appBase.utils.ActivityUtils;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.UiHelper;
import lct.vdispatch.appBase.utils.ViewFontSettingHelper;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * Adapter over live Realm results. Every row uses one view type, chosen from the driver's "confirm
 * will accept" setting rather than from the trip.
 */
public class ScheduledJobsAdapter extends RealmRecyclerViewAdapter<ScheduledTrip, ScheduledJobsAdapter.ViewHolder>  {

    private static final int ITEM_TYPE_NORMAL = 0;
    private static final int ITEM_TYPE_ACCEPT_DECLINE = 1;

    private int mItemType;
    private final DriverDetails mDriver;

    public ScheduledJobsAdapter(DriverDetails driver, OrderedRealmCollection<ScheduledTrip> data, boolean autoUpdate) {
        super(data, autoUpdate);
        mDriver = driver;
        updateItemTypeFromDriverSettings();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout comes from mItemType, not viewType. This holds because getItemViewType always
        // returns mItemType and every change to it calls notifyDataSetChanged.
        int layoutId = (mItemType == ITEM_TYPE_ACCEPT_DECLINE)
                ? R.layout.scheduled_jobs_item_ad
                : R.layout.scheduled_jobs_item;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new ScheduledJobsAdapter.ViewHolder(mDriver, view);
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one type. When mItemType changes, RecyclerView stops reusing holders of
        // the old layout after the full refresh.
        return mItemType;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    /**
     * Does nothing once the driver object is no longer valid. It notifies only on a real change.
     * mItemType starts at ITEM_TYPE_NORMAL, so the call from the constructor notifies only when
     * accept/decline is on.
     */
    void updateItemTypeFromDriverSettings() {
        if (mDriver.isValid()) {
            int itemType = mDriver.isShowConfirmWillAcceptVns()
                    ? ITEM_TYPE_ACCEPT_DECLINE
                    : ITEM_TYPE_NORMAL;
            if (itemType != mItemType) {
                mItemType = itemType;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Serves both layouts. mBtnOk and mBtnCancel are null when the inflated layout has no such
     * views, so every use checks mBtnOk first.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final DriverDetails mDriver;

        private TextView mTvTime;
        private TextView mTvFromAddress;
        private TextView mTvToAddress;
        private View mBtnGo;
        private final Button mBtnOk;
        private final Button mBtnCancel;

        private ScheduledTrip mModel;

        private ViewFontSettingHelper mViewFontSettingHelper;

        private ViewHolder(DriverDetails driver, View itemView) {
            super(itemView);
            mDriver = driver;

            mTvTime = itemView.findViewById(R.id.tvTime);
            mTvFromAddress = itemView.findViewById(R.id.tvFromAddress);
            mTvToAddress = itemView.findViewById(R.id.tvToAddress);
            mBtnGo = itemView.findViewById(R.id.btnGo);
            mBtnOk = itemView.findViewById(R.id.btnOk);
            mBtnCancel = itemView.findViewById(R.id.btnCancel);

            mViewFontSettingHelper = new ViewFontSettingHelper(mTvTime, mTvFromAddress, mTvToAddress, mBtnGo);

            // Click listeners reach the holder through a weak reference rather than holding it
            // directly.
            WeakReference<ScheduledJobsAdapter.ViewHolder> weakThis = new WeakReference<ScheduledJobsAdapter.ViewHolder>(this);
            mBtnGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ScheduledJobsAdapter.ViewHolder holder = weakThis.get();
                    if (holder == null) return;
                    if (mModel == null) return;

                    // Go is refused until allowGoMinutes before departure, defaulting to 120.
                    // Example: departure 14:00 with 30 allowed gives 13:30. A click at 13:00 gives
                    // 30 and shows the alert with 30 minutes. With no departure time there is no
                    // check.
                    DateTime dt = DateTimeHelper.fromMillisUtc(mModel.getDepartureTime());
                    if (dt != null) {
                        Integer mins = mModel.getAllowGoMinutes();
                        DateTime availableTime = dt.minusMinutes(mins != null ? mins : 120);
                        // minutesBetween truncates to whole minutes. Within the last minute before
                        // availability it yields 0, which lets the click through.
                        int minutes = Minutes.minutesBetween(DateTime.now(), availableTime).getMinutes();
                        if (minutes > 0) {
                            UserInteraction.getInstance()
                                    .alert(v.getContext().getString(R.string.act_scheduled_trip_is_not_available),
                                            v.getContext().getString(R.string.act_scheduled_trip_available_next_fmt, UiHelper.timeDataStringFromMinutes(Double.valueOf(minutes)).longString),
                                            null
                                    );
                            return;
                        }
                    }

                    // The dialog opens only when the context resolves to a FragmentActivity.
                    // Otherwise the click does nothing.
                    Activity activity = ActivityUtils.getActivity(v.getContext());
                    if (activity instanceof FragmentActivity) {
                        FragmentActivity fa = (FragmentActivity) activity;
                        FragmentManager fm = fa.getSupportFragmentManager();
                        if (fm == null) return;

                        ScheduledJobsAcceptDialogFragment.create(mDriver, mModel)
                                .show(fm, "accept-scheduled-job");
                    }
                }
            });

            if (mBtnOk != null) {
                mBtnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ScheduledJobsAdapter.ViewHolder holder = weakThis.get();
                        if (holder == null) return;

                        holder.confirmAccept(true);
                    }
                });
            }

            if (mBtnCancel != null) {
                mBtnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ScheduledJobsAdapter.ViewHolder holder = weakThis.get();
                        if (holder == null) return;

                        holder.confirmAccept(false);
                    }
                });
            }
        }

        void bind(ScheduledTrip trip) {
            mModel = trip;

            // Font size is reapplied on every bind, so a notifyDataSetChanged picks up a changed
            // setting.
            mViewFontSettingHelper.updateFontSize();

            mTvFromAddress.setText(trip.getFromAddress());
            mTvToAddress.setText(trip.getToAddress());
            DateTime dt = DateTimeHelper.fromMillisUtc(trip.getDepartureTime());
            if (dt != null) {
                mTvTime.setText(dt.toString("dd MMM yyyy, HH:mm"));
            } else {
                // A trip without a departure time is shown as "now".
                mTvTime.setText(mTvTime.getContext().getString(R.string.datetime_now));
            }

            // This applies only to the accept/decline layout. Null means unanswered, which shows
            // Ok/Cancel and hides Go. True shows only Go. False hides all three. mBtnCancel is
            // assumed present whenever mBtnOk is.
            if (mBtnOk != null) {
                Boolean confirmWillAccept = trip.getConfirmWillAccept();
                if (confirmWillAccept == null) {
                    mBtnOk.setVisibility(View.VISIBLE);
                    mBtnCancel.setVisibility(View.VISIBLE);
                    mBtnGo.setVisibility(View.GONE);
                } else {
                    mBtnOk.setVisibility(View.GONE);
                    mBtnCancel.setVisibility(View.GONE);
                    mBtnGo.setVisibility(BoolUtils.isTrue(trip.getConfirmWillAccept()) ? View.VISIBLE : View.GONE);
                }
            }
        }

        /**
         * Ok and Cancel both open the confirm dialog, passing the chosen answer.
         */
        private void confirmAccept(boolean accept) {
            Activity activity = ActivityUtils.getActivity(itemView.getContext());
            if (activity instanceof FragmentActivity) {
                FragmentActivity fa = (FragmentActivity) activity;
                FragmentManager fm = fa.getSupportFragmentManager();
                if (fm == null) return;

                ScheduledJobsConfirmWillAcceptDialogFragment.create(mDriver, mModel, accept)
                        .show(fm, "accept-scheduled-job");
            }
        }
    }
}
