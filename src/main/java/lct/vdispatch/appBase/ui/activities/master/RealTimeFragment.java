/*
 * Hosts the real-time job list for one driver, whose id is carried in the fragment arguments and
 * looked up in Realm when the view is built. Each view owns a RealTimeAdapter filled with the
 * manager's current messages and registered as that manager's observer; onDestroyView undoes this,
 * so the next view builds a fresh adapter. Driver record changes, the page becoming visible and
 * font-size events from EventBus each refresh the adapter, and an empty view shows whenever the
 * adapter has no rows.
 */
package lct.vdispatch.appBase.ui.activities.master;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmChangeListener;
import io.realm.RealmModel;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.JobRealTimeManager;
import lct.vdispatch.appBase.busServices.plexsuss.JobRealTimeManagers;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.messages.FontSizeSettingChangedMessage;
import lct.vdispatch.appBase.ui.commonComponents.RecyclerViewAdapterDataObserver;
import lct.vdispatch.appBase.ui.core.BaseFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RealTimeFragment extends BaseFragment {
    private RecyclerView mRecyclerView;
    private RealTimeAdapter mAdapter;
    private View mEmptyView;
    private JobRealTimeManager mJobRealTimeManager;
    private DriverDetails mDriver;

    /**
     * Only the driver id goes into the arguments; the Realm object is looked up again through the
     * fragment's own Realm.
     */
    public static RealTimeFragment newInstance(DriverDetails driver) {

        Bundle args = new Bundle();
        args.putLong("driver.id", driver.getId());

        RealTimeFragment fragment = new RealTimeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is guarded because EventBus throws when the same subscriber is registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.realtime_fragment, container, false);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mEmptyView = view.findViewById(R.id.empty);

        // The driver is looked up once per fragment instance; later view creations reuse it and
        // its change listener, so listeners do not pile up.
        if (mDriver == null && getArguments() != null) {
            long driverId = getArguments().getLong("driver.id");
            mDriver = getRealmForView().where(DriverDetails.class)
                    .equalTo("id", driverId).findFirst();
            if (mDriver != null) {
                // Any change to the driver record re-reads the broadcast item style; the null
                // check covers changes that arrive while no view exists.
                mDriver.addChangeListener(new RealmChangeListener<RealmModel>() {
                    @Override
                    public void onChange(RealmModel realmModel) {
                        if (mAdapter != null) {
                            mAdapter.updateItemTypeFromDriverSettings();
                        }
                    }
                });
            }
        }

        if (mDriver != null) {
            if (mJobRealTimeManager == null) {
                mJobRealTimeManager = JobRealTimeManagers.get(mDriver);
            }

            if (mDriver == null && getArguments() != null) {
                long driverId = getArguments().getLong("driver.id");
                mDriver = getRealmForView().where(DriverDetails.class)
                        .equalTo("id", driverId).findFirst();
            }


            // The adapter starts from the messages already on display and only then subscribes to
            // the manager, so later updates reach it.
            if (mAdapter == null) {
                mAdapter = new RealTimeAdapter(mDriver, mJobRealTimeManager.getDisplayingMessages());
                mAdapter.registerAdapterDataObserver(mAdapterDataObserver);
                mJobRealTimeManager.addObserver(mAdapter);
            }
        }
        // With no driver the adapter stays null, the list is empty and the empty view shows.
        mRecyclerView.setAdapter(mAdapter);
        // Called directly to set the empty view for the initial contents, before any data change
        // has been reported.
        mAdapterDataObserver.onDataChanged();
        return view;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Becoming visible rechecks the style in case it changed while the page was hidden.
        if (menuVisible && mAdapter != null) {
            mAdapter.updateItemTypeFromDriverSettings();
        }
    }

    private RecyclerViewAdapterDataObserver mAdapterDataObserver = new RecyclerViewAdapterDataObserver() {
        @Override
        public void onDataChanged() {
            if (mEmptyView == null) {
                return;
            }
            mEmptyView.setVisibility(mAdapter != null && mAdapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
        }
    };

    @Override
    public void onDestroyView() {
        // Detaching, unsubscribing and dropping the adapter stops the manager from pushing updates
        // into a list that has no view, and lets createView build a new adapter from the current
        // messages.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        if (mAdapter != null) {
            if (mJobRealTimeManager != null) {
                mJobRealTimeManager.removeObserver(mAdapter);
            }
            mAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
            mAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mDriver != null) {
            // This also removes the change listener added in createView.
            mDriver.removeAllChangeListeners();
            mDriver = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontSizeChanged(FontSizeSettingChangedMessage message) {
        if (mAdapter != null) {
            // A full rebind makes every holder reapply its font size.
            mAdapter.notifyDataSetChanged();
        }
    }
}
