/*
 * Lists the active trips of one driver, identified by an id in the fragment arguments. onCreate
 * loads the driver and starts an asynchronous, sorted query whose change listener calls
 * onTripsChanged. onTripsChanged toggles the empty view and reports the trip count to the host
 * MasterActivity. The adapter is created once and reattached whenever the view is recreated. A
 * font-size EventBus message forces a full rebind, and onDestroy detaches listeners, the bus and
 * the adapter's data.
 */
package lct.vdispatch.appBase.ui.activities.master;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.DataHelper;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.messages.FontSizeSettingChangedMessage;
import lct.vdispatch.appBase.ui.core.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssignedJobsFragment extends BaseFragment {

    //region Fields
    private DriverDetails mDriver;
    private RealmResults<Trip> mTrips;

    // View:
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private AssignedJobsAdapter mAdapter;
    //endregion

    //region Construct
    public static AssignedJobsFragment newInstance(@NonNull DriverDetails driver) {
        Bundle args = new Bundle();
        // Only the id is stored, since a Realm object cannot go into a Bundle. The driver is
        // queried again in onCreate.
        args.putLong("driver.id", driver.getId());

        AssignedJobsFragment fragment = new AssignedJobsFragment();
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region Fragment lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init Data:
        if (getArguments() != null) {
            long driverId = getArguments().getLong("driver.id");
            Realm realm = getRealmForView();

            // The null checks keep an already-loaded driver and query if onCreate runs again on
            // the same instance.
            if (mDriver == null) {
                mDriver = realm.where(DriverDetails.class)
                        .equalTo("id", driverId)
                        .findFirst();
            }

            if (mTrips == null) {
                // Rows are ordered by display priority ascending, then newest received first. For
                // example, of two trips with equal priority, the one received later is listed
                // first.
                mTrips = DataHelper.queryActiveTrips(realm, driverId)
                        .sort(new String[]{"app_displayPriority", "app_ReceivedAt"},
                                new Sort[]{Sort.ASCENDING, Sort.DESCENDING})
                        .findAllAsync();

                // get to know when trip was changed:
                mTrips.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<Trip>>() {
                    @Override
                    public void onChange(RealmResults<Trip> collection, OrderedCollectionChangeSet changeSet) {
                        onTripsChanged();
                    }
                });
                onTripsChanged();
            }
        }

        // The isRegistered check avoids registering twice, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // UI:
        View rootView = inflater.inflate(R.layout.assigned_jobs_fragment, container, false);
        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        mEmptyView = rootView.findViewById(R.id.empty);

        // create and bind adapter:
        if (mAdapter == null) {
            // The adapter is created once and survives view recreation, because it is only reset
            // in onDestroy.
            mAdapter = new AssignedJobsAdapter(mDriver, mTrips); // has auto update by realm!
        }

        // Show data:
        mRecyclerView.setAdapter(mAdapter);
        // Needed because mEmptyView was still null when onTripsChanged ran from onCreate or from
        // early change callbacks.
        onTripsChanged(); // Refresh Empty view.
        return rootView;
    }
    //endregion

    //region Realm
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontSizeChanged(FontSizeSettingChangedMessage message) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void onTripsChanged() {
        if (mTrips == null) {
            return;
        }

        // Update empty view:
        int itemsCount = mTrips.size();
        View emptyView = mEmptyView;
        if (emptyView != null) {
            if (itemsCount > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        // Notify the activity of the assigned trips count:
        MasterActivity activity = (MasterActivity) getActivity();
        if (activity != null) {
            activity.onAssignedTripChanged(itemsCount);
        }
    }
    //endregion

    //region Disposable
    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so the bus stops delivering
        // to a destroyed fragment.
        EventBus.getDefault().unregister(this);

        if (mDriver != null) {
            mDriver.removeAllChangeListeners();
            mDriver = null;
        }

        if (mTrips != null) {
            mTrips.removeAllChangeListeners();
            mTrips = null;
        }

        if (mAdapter != null) {
            // Passing null detaches the adapter from the results before the reference is dropped.
            mAdapter.updateData(null);
            mAdapter = null;
        }

        super.onDestroy();
    }
    //endregion

    public void sort() {
        FragmentManager fm = getFragmentManager();
        // There is no fragment manager when the fragment is not attached, and then no dialog is
        // shown.
        if (fm == null) {
            return;
        }
        // The driver's miles-per-hour value is used when present; otherwise the default from
        // Configs is used.
        SortAssignedJobDialogFragment.create(mDriver != null && mDriver.getMilesPerHours() != null ? mDriver.getMilesPerHours() : Configs.MILES_PER_HOUR,
                mTrips).show(fm, "sort-fragment");
    }
}
