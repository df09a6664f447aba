package lct.vdispatch.appBase.ui.activities.master;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bolts.Continuation;
import bolts.Task;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;
import io.realm.RealmResults;
import io.realm.Sort;

import javax.annotation.Nonnull;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.DataHelper;
import lct.vdispatch.appBase.busServices.plexsuss.JobScheduleManagers;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.ScheduledTrip;
import lct.vdispatch.appBase.messages.FontSizeSettingChangedMessage;
import lct.vdispatch.appBase.ui.core.BaseFragment;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.DialogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Lists the driver's scheduled trips that are not deleted, not accepted and not declined, with
 * swipe-to-refresh and a date picker.
 */
public class ScheduledJobsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set once the view is destroyed. onLowMemory cleans resources only after that.
     */
    private boolean mCanCleanResources;
    private DriverDetails mDriver;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private ScheduledJobsAdapter mAdapter;
    private RealmResults<ScheduledTrip> mQueryResults;
    private View mEmptyView;

    private TextView mTvDate;
    private LocalDate mSelectedDate;
    private LocalDate mLastRefreshDate;

    /**
     * Toggles the empty view. The query is async, so the first call comes after it has loaded.
     */
    private RealmChangeListener<RealmResults<ScheduledTrip>> mQueryResultsRealmChangeListener = new RealmChangeListener<RealmResults<ScheduledTrip>>() {
        @Override
        public void onChange(RealmResults<ScheduledTrip> element) {
            if (mEmptyView == null) return;

            if (element.size() > 0) {
                mEmptyView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }
    };

    public static ScheduledJobsFragment newInstance(DriverDetails driver) {
        Bundle bundle = new Bundle();
        bundle.putLong("driver.id", driver.getId());
        ScheduledJobsFragment fragment = new ScheduledJobsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The driver and query are set up only once per fragment instance.
        if (mDriver == null && getArguments() != null) {
            Realm realm = getRealmForView();


            long driverId = getArguments().getLong("driver.id");

            if (mDriver != null) {
                mDriver.removeAllChangeListeners();
            }
            mDriver = realm.where(DriverDetails.class)
                    .equalTo("id", driverId)
                    .findFirst();
            if (mDriver != null) {
                mDriver.addChangeListener(new RealmChangeListener<RealmModel>() {
                    @Override
                    public void onChange(RealmModel element) {
                        if (mAdapter != null) {
                            mAdapter.updateItemTypeFromDriverSettings();
                        }
                    }
                });

                // Declined trips (confirmWillAccept false) drop out, so a row disappears after
                // Cancel is confirmed. Rows are ordered soonest departure first. The results stay
                // empty until the async load completes.
                mQueryResults = getRealmForView().where(ScheduledTrip.class)
                        .equalTo("app_Driver.id", driverId)
                        .equalTo("deleted", false)
                        .equalTo("accepted", false)
                        .beginGroup()
                        .isNull("confirmWillAccept")
                        .or()
                        .equalTo("confirmWillAccept", true)
                        .endGroup()
                        .sort("departureTime", Sort.ASCENDING)
                        .findAllAsync();
                mQueryResults.addChangeListener(mQueryResultsRealmChangeListener);
            }
        }

        // The guard avoids registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

    }

    @Override
    protected View createView(@Nonnull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scheculed_jobs_fragment, container, false);

        mTvDate = view.findViewById(R.id.tvDate);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mEmptyView = view.findViewById(R.id.empty);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The adapter is built only when the driver and query exist. Otherwise the list gets a
        // null adapter.
        if (mAdapter == null && mDriver != null && mQueryResults != null)
            mAdapter = new ScheduledJobsAdapter(mDriver, mQueryResults, true);

        // no change animations for updated items
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setSupportsChangeAnimations(false);
        mRecyclerView.setItemAnimator(animator);
        mRecyclerView.setAdapter(mAdapter);

        // Posted so it runs after the current layout pass.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        mTvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDate();
            }
        });

        if (mQueryResults != null) {
            // The listener fires only on changes, so it is run once by hand to set the empty view
            // on a freshly created view.
            mQueryResultsRealmChangeListener.onChange(mQueryResults);
        }

        updateDateView();
        return view;
    }


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Runs only when the fragment becomes visible and its view exists.
        if (menuVisible && isViewCreated()) {
            // use JobScheduleManagers to check if data has been loaded
            // and load waiting jobs if necessary
            if (mDriver != null) {
                if (!JobScheduleManagers.get(mDriver).isLoaded()) {
                    refresh();
                }

                // refresh the item type from the driver's current settings
                if (mAdapter != null) {
                    mAdapter.updateItemTypeFromDriverSettings();
                }
            }
        }
    }

    public void changeDate() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Calendar month index starts from 0 -> 11. Joda month index starts from 1 -> 12
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                LocalDate date = new LocalDate(year, monthOfYear + 1, dayOfMonth);
                LocalDate today = LocalDate.now();
                // Picking today stores null, so the label reads "Today" and the load gets no date.
                if (date.equals(today)) {
                    mSelectedDate = null;
                } else {
                    mSelectedDate = date;
                }

                LocalDate newDate = (mSelectedDate == null)
                        ? LocalDate.now()
                        : mSelectedDate;
                // mark the driver's scheduled trips as deleted when the date changed
                if (mLastRefreshDate != null && !newDate.equals(mLastRefreshDate)) {
                    DataHelper.markScheduleTripsDeleted(mDriver.getId());
                }

                updateDateView();
                // trigger refresh
                refresh();
            }
        };

        LocalDate today = LocalDate.now();
        // The picker always opens on today, with the month shifted to the 0-based Calendar index.
        DatePickerDialog dialog = new DatePickerDialog(activity, dateSetListener, today.getYear(), today.getMonthOfYear() - 1, today.getDayOfMonth());
        dialog.show();
    }

    /**
     * Posted so the indicator shows before the load starts. This is a no-op without a driver or a
     * view.
     */
    public void refresh() {
        if (mDriver != null && mSwipeRefreshLayout != null) {
            // show the progress, then trigger refresh
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    onRefresh();
                }
            });
        }
    }
    @Override
    public void onDestroyView() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(null);
        }
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        // The data is cleared and the adapter dropped with the view. The next createView builds a
        // new one.
        if (mAdapter != null) {
            mAdapter.updateData(null);
            mAdapter = null;
        }
        if (mTvDate != null) {
            mTvDate.setOnClickListener(null);
        }

        // if OOM occurs, we clean up resources to reduce memory
        mCanCleanResources = true;

        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // clean up resources to reduce memory consumption
        if (mCanCleanResources) {
            cleanResources();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);

        cleanResources();
        super.onDestroy();
    }

    private void updateDateView() {
        if (mTvDate == null) return;

        if (mSelectedDate != null) {
            DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM-dd-yyyy");
            mTvDate.setText(fmt.print(mSelectedDate));
        } else {
            mTvDate.setText("Today");
        }
    }

    /**
     * Listeners are removed but mQueryResults is kept. With mDriver null, a later onRefresh only
     * stops the indicator.
     */
    private void cleanResources() {
        if (mDriver != null) {
            mDriver.removeAllChangeListeners();
            mDriver = null;
        }
        if (mQueryResults != null) {
            mQueryResults.removeAllChangeListeners();
        }
        if (mAdapter != null) {
            mAdapter.updateData(null);
            mAdapter = null;
        }
    }

    @Override
    public void onRefresh() {
        if (mDriver == null) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // load scheduled trips for the selected date
        final LocalDate loadingDate = mSelectedDate != null ? mSelectedDate : LocalDate.now();
        JobScheduleManagers.get(mDriver).loadAsync(mSelectedDate).continueWith(new Continuation<Boolean, Object>() {
            @Override
            public Object then(final Task<Boolean> task) throws Exception {
                // Any result other than true shows an error and leaves mLastRefreshDate unchanged.
                // The indicator stops either way.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (BoolUtils.isTrue(task.getResult())) {
                            mLastRefreshDate = loadingDate;
                        } else {
                            DialogUtils.showShortInternetErrorOrUnknown(getActivity(), task.getError());
                        }
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontSizeChanged(FontSizeSettingChangedMessage msg) {
        if (mAdapter != null) {
            // Rebinding every row makes each holder reapply the font size in bind.
            mAdapter.notifyDataSetChanged();
        }
    }
}
