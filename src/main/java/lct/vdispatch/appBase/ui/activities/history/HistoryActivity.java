/*
 * Lists the current driver's finished trips and lets the driver soft-delete one by swiping it
 * away. createIntent passes only the driver id, and onCreate reloads that driver from Realm and
 * finishes unless it is the current driver. It then starts an async query for the driver's trips
 * that are closed or ended by a no-show, not deleted and not flagged app_TryingConfirmAssign,
 * newest closing first. The live results feed HistoryAdapter and a change listener that toggles
 * the empty view. A swipe first checks the driver's deletion wait period, then stamps deletedAt in
 * a transaction, so the trip stops matching the query.
 */
package lct.vdispatch.appBase.ui.activities.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.core.BaseActivity;
import lct.vdispatch.appBase.utils.DateTimeHelper;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.Seconds;

public class HistoryActivity extends BaseActivity {
    public static Intent createIntent(Context context, DriverDetails driver) {
        // Callers get null for a null driver and must check before starting the activity.
        if (driver == null) return null;

        final Intent in = new Intent(context, HistoryActivity.class);
        in.putExtra("driver.id", driver.getId());

        return in;
    }

    private RecyclerView mRecyclerView;
    private View mEmptyView;

    private DriverDetails mDriver;
    private RealmResults<Trip> mTrips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Intent intent = getIntent();
        // A missing extra reads as 0; whatever the lookup returns is judged by App.isCurrentDriver
        // before anything else uses it.
        final long driverId = intent.getLongExtra("driver.id", 0);

        mDriver = getRealmForView()
                .where(DriverDetails.class)
                .equalTo("id", driverId)
                .findFirst();
        // Finishing here, before the query and views exist, leaves mTrips null, so onDestroy has
        // no listener to remove.
        if (!App.isCurrentDriver(mDriver)) {
            finish();
            return;
        }

        if (mTrips != null) {
            mTrips.removeAllChangeListeners();
        }

        // findAllAsync returns at once with results that are not loaded yet; the listener added
        // below runs when loading finishes and after each later change.
        mTrips = getRealmForView()
                .where(Trip.class)
                .equalTo("app_Driver.id", driverId)
                .notEqualTo("app_TryingConfirmAssign", true)
                .beginGroup()
                    .isNotNull("app_ClosedAllAt")
                    .or()
                    .isNotNull("app_NegativeLeaveAt") // closed due customer no-show
                .endGroup()
                .isNull("deletedAt")
                .sort("app_ClosedAllAt", Sort.DESCENDING)
                .findAllAsync();

        mEmptyView = findViewById(R.id.empty);

        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setAdapter(new HistoryAdapter(this, mDriver, mTrips));

        setupItemTouchHelper();

        // If the results were already loaded before the listener was attached, no load
        // notification is relied on and the empty view is updated directly.
        mTrips.addChangeListener((trips, changeSet) ->
                onTripsChanged());
        if (mTrips.isLoaded()) {
            onTripsChanged();
        }
    }

    private void setupItemTouchHelper() {
        // Drag flags 0 and swipe flags LEFT|RIGHT: rows can be swiped either way but never
        // dragged.
        final ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter == null) return;
                // Each path that keeps the trip calls notifyItemChanged, which redraws the
                // swiped-out row back in place; without it the row would stay swiped out of view.
                if (!(viewHolder instanceof HistoryAdapter.ItemViewHolder)) {
                    adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                    return;
                }

                final Trip trip = ((HistoryAdapter.ItemViewHolder) viewHolder).getTrip();
                if (trip == null) {
                    adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                    return;
                }

                final DateTime tripCreatedAt = DateTimeHelper.fromMillisUtc(trip.getApp_ReceivedAt());
                // A null wait period means no limit, so the trip goes straight to deletion.
                final Integer canDeleteTripsAfter = mDriver.getCanDeleteTripsAfterHours();
                if (tripCreatedAt != null && canDeleteTripsAfter != null) {
                    // Wait period in seconds minus trip age in seconds, e.g. a 24-hour limit and a
                    // trip received 20 hours ago give 86400 - 72000 = 14400 seconds still to wait.
                    final int remainingTillAllowDeletion = (int) TimeUnit.HOURS.toSeconds(canDeleteTripsAfter)
                            - Seconds.secondsBetween(tripCreatedAt, DateTime.now()).getSeconds();

                    if (remainingTillAllowDeletion > 0) {
                        // For 100000 seconds, normalizedStandard gives 1 day 3 hours 46 minutes 40
                        // seconds, shown as "27h:46m:40s".
                        final Period remaining = new Period(Seconds.seconds(remainingTillAllowDeletion))
                                .normalizedStandard();
                        // Weeks and days are folded back into hours so 30 hours shows as "30h", not
                        // 1 day 6 hours.
                        final int hours = remaining.getWeeks() * 7 * 24 + remaining.getDays() * 24 + remaining.getHours();
                        final int minutes = remaining.getMinutes();
                        final int seconds = remaining.getSeconds();
                        final String remainingTime =
                                String.format(Locale.US, "%dh:%02dm:%02ds", hours, minutes, seconds);
                        final String message = getString(R.string.act_history_not_allow_delete_trip, remainingTime);
                        new AlertDialog.Builder(HistoryActivity.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();

                        adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                        return;
                    }
                }

                DataManager.executeTransaction(getRealmForView(), new DataManager.SimpleDbTransaction<Boolean>() {
                    @Override
                    public Boolean execute(Realm realm) {
                        // The trip is looked up again by id in the realm passed to execute, so the
                        // write goes through the transaction's realm rather than the object bound
                        // to the row.
                        Trip toDelete = realm.where(Trip.class)
                                .equalTo("id", trip.getId())
                                .findFirst();
                        if (toDelete != null) {
                            // Soft delete: the record stays stored with a timestamp, and the
                            // isNull("deletedAt") filter removes it from mTrips and from the
                            // auto-updating adapter.
                            toDelete.setDeletedAt(DateTimeHelper.millisUtcNow());
                            return true;
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public void onError(Realm realm, Boolean data, Throwable ex) {
                        // On failure the row is redrawn so the trip shows again in the list.
                        adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                    }
                });
            }
        };

        new ItemTouchHelper(callback).attachToRecyclerView(mRecyclerView);
    }

    private void onTripsChanged() {
        // The async listener can fire after the activity is finishing, when views must no longer
        // be touched.
        if (isActivityFinishingOrDestroyed()) return;

        // isValid guards against results whose realm has been closed; INVISIBLE keeps the empty
        // view's layout space.
        if (mEmptyView != null && mTrips != null && mTrips.isValid()) {
            mEmptyView.setVisibility(mTrips.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        if (mTrips != null) {
            mTrips.removeAllChangeListeners();
            mTrips = null;
        }

        super.onDestroy();
    }
}
