/*
 * The driver's main screen. onCreate loads the current driver from Realm and leaves at once if
 * that driver is not the current one. Otherwise it hooks this activity into the driver's
 * JobRealTimeManager, EventBus and the driver object's Realm change listener, then builds a
 * drawer, an availability switch and a three-page pager (assigned, real-time, scheduled). Trip
 * counts arrive through the manager callbacks, the JobSchedulesChangedMessage event and
 * onAssignedTripChanged. Each count is stored in the adapter first and the tab text is then read
 * back from getPageTitle. Driver changes go through onChange, and onDestroy undoes each
 * registration made in onCreate.
 */
package lct.vdispatch.appBase.ui.activities.master;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import io.realm.ObjectChangeSet;
import io.realm.Realm;
import io.realm.RealmObjectChangeListener;

import java.lang.ref.WeakReference;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.appServices.AppSessionService;
import lct.vdispatch.appBase.busServices.AppSessionManager;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.busServices.DriverAvailableStatusManager;
import lct.vdispatch.appBase.busServices.plexsuss.JobRealTimeManager;
import lct.vdispatch.appBase.busServices.plexsuss.JobRealTimeManagers;
import lct.vdispatch.appBase.busServices.plexsuss.JobScheduleManagers;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnections;
import lct.vdispatch.appBase.busServices.plexsuss.SmsLoader;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.MessageObject;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.KeyUpData;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.messages.JobSchedulesChangedMessage;
import lct.vdispatch.appBase.ui.activities.LogoutHelper;
import lct.vdispatch.appBase.ui.activities.activeTrip.ActiveTripActivity;
import lct.vdispatch.appBase.ui.activities.appRating.AppRatingDialogFragment;
import lct.vdispatch.appBase.ui.activities.currentLocation.CurrentLocationActivity;
import lct.vdispatch.appBase.ui.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.ui.activities.history.HistoryActivity;
import lct.vdispatch.appBase.ui.activities.profile.ProfileScreenActivity;
import lct.vdispatch.appBase.ui.activities.settings.SettingsActivity;
import lct.vdispatch.appBase.ui.commontFragments.FontSettingFragmentDialog;
import lct.vdispatch.appBase.ui.commontFragments.MicrophoneRecorderDialogFragment;
import lct.vdispatch.appBase.ui.commontFragments.SmsDialogFragment;
import lct.vdispatch.appBase.ui.core.LocationConsumerActivity;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.DoubleBackPressedToExitHelper;
import lct.vdispatch.appBase.utils.MicrophoneRecorder;
import lct.vdispatch.appBase.utils.MoneyUtils;
import lct.vdispatch.appBase.utils.StopWatch;
import lct.vdispatch.appBase.utils.UiHelper;
import lct.vdispatch.appBase.utils.Utils;
import lct.vdispatch.appBase.busServices.plexsuss.InitialTabs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens to drawer menu clicks, to Realm changes on the loaded DriverDetails, and to the
 * real-time job manager adding or clearing displayed jobs.
 */
public class MasterActivity extends LocationConsumerActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        RealmObjectChangeListener<DriverDetails>,
        JobRealTimeManager.JobRealTimeManagerObserver {
    /**
     * Handles back presses whenever the drawer is closed.
     */
    private final DoubleBackPressedToExitHelper mDoubleBackPressedToExitHelper = new DoubleBackPressedToExitHelper();
    private final AppSettings mAppSettings = AppSettings.getInstance();
    private SectionsPagerAdapter mAdapter;
    private TabLayout mTabLayout;
    private AppBarLayout mAppBar;
    private TextView mTvScreenTitle;
    private DriverDetails mDriver;
    private ImageView mImgDriverAvatar;
    private TextView mTvDriverName;
    private TextView mTvDriverNo;
    private TextView mTvDriverWorkAmt;
    private ViewPager mViewPager;
    private FloatingActionButton mFabSort;
    private FloatingActionButton mFabRefresh;
    private FloatingActionButton mFabMicro;
    private FloatingActionButton mFabKeyUp;
    private FloatingActionButton mFabSms;
    /**
     * Passed to the Play services error dialog so its resolution result comes back with this code.
     */
    private static final int REQUEST_CODE_PLAY_SERVICES_RESOLUTION = 1000;
    /**
     * Handed to the microphone setup and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_MICROPHONE = 1001;
    /**
     * Set in onCreate only after the driver check passes, and cleared in onDestroy after this
     * observer is removed.
     */
    private JobRealTimeManager mJobRealTimeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Realm realmForView = getRealmForView();
        // findFirst can return null when no row matches; App.isCurrentDriver makes the accept or
        // reject decision.
        mDriver = realmForView.where(DriverDetails.class).equalTo("id", mAppSettings.getCurrentDriverId()).findFirst();
        // Returning before setContentView leaves every view field null, which is why later methods
        // check those fields before use.
        if (!App.isCurrentDriver(mDriver)) {
            AppSessionService.tryStopRunningService(this);
            finish();
            return;
        }
        mJobRealTimeManager = JobRealTimeManagers.get(mDriver);
        // Removing before adding keeps this instance from sitting in the observer list twice.
        mJobRealTimeManager.removeObserver(this);
        mJobRealTimeManager.addObserver(this);
        AppSessionManager.openSession(mDriver);
        CloudMessagingHelper.getInstance().registerPushNotification(this);
        setContentView(R.layout.master_activity);
        mAppBar = findViewById(R.id.appBar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mFabSort = findViewById(R.id.fabSort);
        mFabRefresh = findViewById(R.id.fabRefresh);
        mFabMicro = findViewById(R.id.fabMicro);
        mFabKeyUp = findViewById(R.id.fabKeyUp);
        mFabSms = findViewById(R.id.fabSms);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Throttles driver detail requests to one per five seconds of drawer opening. Example: the
        // first open creates the watch and requests; an open 3 s later sees 3 < 5 and returns; an
        // open 7 s later restarts the watch and requests again.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            private StopWatch stopWatch;

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (stopWatch != null && stopWatch.getTotalSeconds() < 5)
                    return;

                if (stopWatch == null)
                    stopWatch = StopWatch.startNew();

                stopWatch.restart();
                requestDriverDetails();
            }
        });
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Tapping the drawer header opens the profile, the same as openProfileScreen.
        View headerView = navigationView.getHeaderView(0);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileScreen(v);
            }
        });
        mImgDriverAvatar = headerView.findViewById(R.id.imgDriverAvatar);
        mTvDriverName = headerView.findViewById(R.id.tvDriverName);
        mTvDriverNo = headerView.findViewById(R.id.tvDriverNo);
        mTvDriverWorkAmt = headerView.findViewById(R.id.tvDriverWorkAmt);
        mAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), mDriver);
        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(mAdapter);
        // The floating buttons depend on the selected page, so they are recomputed on each page
        // change.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateFabs();
            }
        });
        // Sets the sort button before updateFabs runs further down; page 0 is the only page that
        // shows it.
        if (mViewPager.getCurrentItem() == 0)
            mFabSort.show();
        else
            mFabSort.hide();
        MicrophoneRecorderDialogFragment.setupView(this, mDriver, mFabMicro, "dialog-record-audio", REQUEST_CODE_PERMISSION_MICROPHONE);
        mTabLayout = findViewById(R.id.tabs);
        // On a fresh start the static last-tab marker is reset so the driver's preferred tab is
        // applied. On recreation it is left alone and the pager keeps its restored page.
        if (savedInstanceState == null) {
            sLastInitialTab = null;
            configInitialTab();
        }

        // Builds the tabs from the adapter's titles, which at this point still use zero counts
        // until the seeding calls below.
        mTabLayout.setupWithViewPager(mViewPager);
        mTvScreenTitle = findViewById(R.id.tvScreenTitle);
        updateViewsBasedOnDriver();
        // Further driver edits in Realm arrive in onChange.
        mDriver.addChangeListener(this);
        SmsLoader.getInstance().load(false);
        // greenrobot EventBus throws if a subscriber registers twice, so any earlier registration
        // is dropped first.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
        // Events only report later changes, so the current scheduled and real-time counts are
        // pushed into the tab titles here.
        onScheduledTripsChanged(JobScheduleManagers.get(mDriver).getJobSchedulesCount());
        onRealTimeTripsChanged(JobRealTimeManagers.get(mDriver).getDisplayingMessagesCount());
        updateFabs();
        // Shows the Play services dialog only for errors the user can resolve; any failure in the
        // check is printed and does not stop the screen.
        try {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            final int resource = api.isGooglePlayServicesAvailable(this);
            if (resource != ConnectionResult.SUCCESS &&
                    api.isUserResolvableError(resource)) {
                Dialog dialog = api.getErrorDialog(this, resource, REQUEST_CODE_PLAY_SERVICES_RESOLUTION);
                if (dialog != null)
                    dialog.show();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // On a fresh launch an unavailable driver is switched to available and the new status is
        // sent; a recreated activity keeps whatever status it had.
        if (savedInstanceState == null) {
            if (!DriverAvailableStatusManager.instance.isAvailable()) {
                DriverAvailableStatusManager.instance.setAvailable(true);
                sendDriverStatusToServer();
            }
        }
    }

    /**
     * Moves the pager to the driver's preferred tab. ASSIGNED maps to 0 and SCHEDULED to 2;
     * REALTIME, an empty value and anything else map to 1. If the value equals the last one
     * applied, nothing happens, so later driver changes don't pull the user back off a tab they
     * picked.
     */
    private void configInitialTab() {
        if (mViewPager == null || mTabLayout == null)
            return;
        String initialTab = mDriver.getInitialTab();
        if (TextUtils.isEmpty(initialTab))
            initialTab = InitialTabs.REALTIME;
        if (TextUtils.equals(initialTab, sLastInitialTab))
            return;
        sLastInitialTab = initialTab;
        int index;
        // The value is upper-cased before matching; an unmatched result falls to the default index
        // 1.
        switch (initialTab.toUpperCase()) {
            case InitialTabs.ASSIGNED:
                index = 0;
                break;
            case InitialTabs.SCHEDULED:
                index = 2;
                break;
            case InitialTabs.REALTIME:
            default:
                index = 1;
        }
        mViewPager.setCurrentItem(index, false);
        // The tab is also selected directly so the tab strip and the pager agree.
        TabLayout.Tab tab = mTabLayout.getTabAt(index);
        if (tab != null)
            tab.select();
    }

    /**
     * Static, so it outlives a single activity instance and survives recreation; onCreate clears
     * it only when there is no saved state.
     */
    private static String sLastInitialTab;

    /**
     * Restoring state can change the pager's page, so the buttons are synced again afterwards.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        updateFabs();
    }

    /**
     * Does nothing if the views were never built or page 1 is already showing.
     */
    public void openRealTimeTab() {
        if (mViewPager == null)
            return;
        if (mViewPager.getCurrentItem() == 1)
            return;
        mViewPager.setCurrentItem(1);
    }

    /**
     * Page 0 shows only sort, page 1 shows neither button, and page 2 shows only refresh. Any
     * other index leaves both buttons as they are. The null check covers an onCreate that stopped
     * before the views were bound.
     */
    private void updateFabs() {
        if (mFabSort == null)
            return;
        int tabIndex = mViewPager.getCurrentItem();
        switch (tabIndex) {
            case 0:
                mFabSort.show();
                mFabRefresh.hide();
                break;
            case 1:
                mFabSort.hide();
                mFabRefresh.hide();
                break;
            case 2:
                mFabSort.hide();
                mFabRefresh.show();
                break;
        }
    }

    /**
     * Each step is null-guarded because onCreate may have finished before setting these fields;
     * detaching the adapter drops its references to the driver and the context.
     */
    @Override
    protected void onDestroy() {
        if (mTvScreenTitle != null)
            mTvScreenTitle.setOnClickListener(null);
        if (mDriver != null)
            mDriver.removeAllChangeListeners();
        if (mJobRealTimeManager != null) {
            mJobRealTimeManager.removeObserver(this);
            mJobRealTimeManager = null;
        }
        if (mViewPager != null)
            mViewPager.setAdapter(null);
        mAdapter = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * onChange ignores changes that arrive while the activity is not resumed, so it is replayed
     * here with a null change set to catch anything missed. Fresh details are then requested from
     * the server.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DialogUtils.showErrorIfDisconnect(this);
        if (mDriver != null)
            onChange(mDriver, null);
        requestDriverDetails();
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does it count toward the
     * double-press exit.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout layout = findViewById(R.id.drawer_layout);
        if (layout.isDrawerOpen(Gravity.START))
            layout.closeDrawer(Gravity.START);
        else
            mDoubleBackPressedToExitHelper.onBackPressed(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the microphone request is handled here; other codes are left to the superclass.
        if (requestCode == REQUEST_CODE_PERMISSION_MICROPHONE) {
            MicrophoneRecorder.onRequestPermissionsResult(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.master, menu);
        // Wires the availability switch shown in the menu item's action view.
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_driver_available);
            configAvailableSwitchMenuItem(menuItem);
        }
        return true;
    }

    /**
     * Syncs the switch and its two labels with DriverAvailableStatusManager, and lets either the
     * switch or the text area change the status. Either change stores the new value, sends it to
     * the server and then refreshes the views. Returns early if there is no item or action view.
     */
    private void configAvailableSwitchMenuItem(MenuItem menuItem) {
        if (menuItem == null)
            return;
        View actionView = menuItem.getActionView();
        if (actionView == null)
            return;
        final SwitchCompat switchCompat = actionView.findViewById(R.id.switchCompat);
        View textWrapper = actionView.findViewById(R.id.textWrapper);
        final TextView textAvailable = actionView.findViewById(R.id.textAvailable);
        final TextView textNotAvailable = actionView.findViewById(R.id.textNotAvailable);
        // The Runnable kept by both listeners reads the views through weak references, so it does
        // not hold them strongly.
        final WeakReference<SwitchCompat> switchCompatRef = new WeakReference<>(switchCompat);
        final WeakReference<TextView> textAvailableRef = new WeakReference<>(textAvailable);
        final WeakReference<TextView> textNotAvailableRef = new WeakReference<>(textNotAvailable);
        final Runnable configViews = new Runnable() {
            @Override
            public void run() {
                SwitchCompat switchCompat = switchCompatRef.get();
                TextView textAvailable = textAvailableRef.get();
                TextView textNotAvailable = textNotAvailableRef.get();
                // setChecked is called only when the switch disagrees with the stored status.
                if (switchCompat != null && switchCompat.isChecked() != DriverAvailableStatusManager.instance.isAvailable())
                    switchCompat.setChecked(DriverAvailableStatusManager.instance.isAvailable());
                // Exactly one label is visible; INVISIBLE keeps the hidden label's space so the
                // layout does not shift.
                if (DriverAvailableStatusManager.instance.isAvailable()) {
                    if (textAvailable != null)
                        textAvailable.setVisibility(View.VISIBLE);
                    if (textNotAvailable != null)
                        textNotAvailable.setVisibility(View.INVISIBLE);
                } else {
                    if (textAvailable != null)
                        textAvailable.setVisibility(View.INVISIBLE);
                    if (textNotAvailable != null)
                        textNotAvailable.setVisibility(View.VISIBLE);
                }
            }
        };
        configViews.run();
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DriverAvailableStatusManager.instance.setAvailable(isChecked);
                sendDriverStatusToServer();
                configViews.run();
            }
        });
        // Tapping the text flips the stored status, and configViews then moves the switch to
        // match.
        textWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriverAvailableStatusManager.instance.setAvailable(!DriverAvailableStatusManager.instance.isAvailable());
                sendDriverStatusToServer();
                configViews.run();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Collapses the app bar before opening the font dialog; any other item goes to the
        // superclass.
        if (id == R.id.action_settings) {
            if (mAppBar != null)
                mAppBar.setExpanded(false);
            new FontSettingFragmentDialog().show(getSupportFragmentManager(), "font-setting");
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Public with a single View parameter, the form a layout onClick attribute calls.
     */
    public void openDrawer(View view) {
        DrawerLayout layout = findViewById(R.id.drawer_layout);
        layout.openDrawer(Gravity.START);
    }

    /**
     * Each item shows a toast, opens a dialog, starts logout or builds an intent for another
     * screen. Home does nothing. The drawer is closed afterwards, any error is shown as a short
     * message, and the method always returns true so the item counts as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try {
            // Handle navigation view item clicks here.
            Intent intentForActivity = null;
            int id = item.getItemId();
            if (id == R.id.drawer_item_home) {
                // Already on the home screen
            } else if (id == R.id.drawer_item_payment) {
                DialogUtils.showToast(this, R.string.toast_not_available_message, Toast.LENGTH_SHORT);
            } else if (id == R.id.drawer_item_history) {
                intentForActivity = HistoryActivity.createIntent(this, mDriver);
            } else if (id == R.id.drawer_item_settings) {
                intentForActivity = SettingsActivity.createIntent(this, mDriver);
            } else if (id == R.id.drawer_item_rate) {
                AppRatingDialogFragment
                        .create(mDriver)
                        .show(getSupportFragmentManager(), "rating-dialog");
            } else if (id == R.id.drawer_item_support) {
                intentForActivity = FeedbackActivity.createIntent(this, mDriver);
            } else if (id == R.id.drawer_item_logout) {
                LogoutHelper.handleLogout(this, mDriver.getId(), null);
            }
            if (intentForActivity != null) {
                startActivity(intentForActivity);
            }
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        } catch (Throwable ex) {
            DialogUtils.showShortUnknownError(this, ex);
        }

        return true;
    }

    /**
     * Runs only while the activity is started and resumed; onResume replays it otherwise. If the
     * driver is no longer current the screen closes. It then sends the status, refreshes the
     * header and title, may open the active trip and re-applies the preferred tab, which only
     * moves the pager if that preference changed.
     */
    @Override
    public void onChange(@NonNull DriverDetails element, @Nullable ObjectChangeSet changeSet) {
        try {
            if (isActivityFinishingOrDestroyed() || !isActivityStartedAndResumed())
                return;
            if (mDriver == null)
                return;
            if (!App.isCurrentDriver(mDriver)) {
                finish();
                return;
            }
            sendDriverStatusToServer();
            updateViewsBasedOnDriver();
            startWorkingScreenIfNeed();
            configInitialTab();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void sendDriverStatusToServer() {
        try {
            // A Realm object that has been deleted can't be read, so an invalid driver skips the
            // send; any error is swallowed.
            if (mDriver == null || !mDriver.isValid())
                return;
            JobTransportConnections.get(mDriver).update();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Guarded the same way as sendDriverStatusToServer, but a failure is printed instead of
     * ignored.
     */
    private void requestDriverDetails() {
        try {
            if (mDriver == null || !mDriver.isValid())
                return;
            JobTransportConnections.get(mDriver).requestDriverDetails();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delivered on the main thread, so the tab text can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJobSchedulesChangedMessage(JobSchedulesChangedMessage message) {
        onScheduledTripsChanged(message.getCount());
    }

    /**
     * The title depends on the base fee type. For "R" it shows the balance text followed by the
     * formatted amount, with null amount becoming 0.0 and null symbol becoming "$". For example,
     * both null gives the balance text plus formatMoneyWithSymbol(0.0, "$"). Any other type shows
     * "unit - name", e.g. unit 12 gives "12 - " followed by the name. The work-amount line is
     * hidden when there is no amount.
     */
    private void updateViewsBasedOnDriver() {
        try {
            if (mTvScreenTitle == null)
                return;
            if (mDriver == null)
                return;
            if (!mDriver.isValid())
                return;
            if (mDriver == null) {
                mTvScreenTitle.setText(R.string.app_name);
                mTvDriverName.setText(null);
                mTvDriverNo.setText(null);
                mImgDriverAvatar.setImageResource(R.drawable.user_profile);
                mTvDriverWorkAmt.setText(null);
                mTvDriverWorkAmt.setVisibility(View.GONE);
            } else {
                if (mDriver.getWorkAmt() != null) {
                    String workAmtText = MoneyUtils.formatMoneyWithSymbol(mDriver.getWorkAmt(), mDriver.getCurrencySymbol());
                    mTvDriverWorkAmt.setText(getString(R.string.work_amt, workAmtText));
                    mTvDriverWorkAmt.setVisibility(View.VISIBLE);
                } else {
                    mTvDriverWorkAmt.setVisibility(View.GONE);
                }

                if (TextUtils.equals(mDriver.getBaseFeeType(), "R")) {
                    Double amount = mDriver.getAmount();
                    String currencySymbol = mDriver.getCurrencySymbol();
                    if (amount == null) amount = 0.0;
                    if (currencySymbol == null) currencySymbol = "$";
                    mTvScreenTitle.setText(
                            String.format("%s %s",
                                    getText(R.string.act_master_your_balance),
                                    MoneyUtils.formatMoneyWithSymbol(amount, currencySymbol))
                    );
                } else {
                    mTvScreenTitle.setText(String.format("%s - %s", mDriver.getUnitNumber(), mDriver.getName()));
                }
                mTvDriverName.setText(mDriver.getName());
                mTvDriverNo.setText(mDriver.getUnitNumber());
                UiHelper.loadDriverAvatar(mImgDriverAvatar, mDriver, R.drawable.user_profile);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With a current trip the server can no longer reassign, this opens ActiveTripActivity. With a
     * current trip it can reassign, a background Realm transaction clears the current trip and
     * records its id as the last trip. Nothing happens without a trip, or when the activity is not
     * resumed.
     */
    private void startWorkingScreenIfNeed() {
        if (mDriver == null)
            return;
        if (isActivityFinishingOrDestroyed())
            return;
        if (!isActivityStartedAndResumed())
            return;

        Trip currentTrip = mDriver.getApp_CurrentTrip();
        if (currentTrip != null && !currentTrip.canServerAssignToDrivers()) {
            startActivity(ActiveTripActivity.createIntent(this, mDriver, currentTrip));
            return;
        }
        if (currentTrip != null) {
            // Only the id crosses to the worker thread, because the managed driver object belongs
            // to the UI thread's Realm.
            final long driverId = mDriver.getId();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // The worker opens its own Realm instance, re-queries the driver and closes
                    // that instance in finally, whether the transaction succeeds or fails.
                    Realm backgroundRealm = Realm.getDefaultInstance();
                    try {
                        backgroundRealm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                DriverDetails driver = realm
                                        .where(DriverDetails.class)
                                        .equalTo("id", driverId)
                                        .findFirst();
                                if (driver == null)
                                    return;
                                Trip trip = driver.getApp_CurrentTrip();
                                // The trip is checked again inside the transaction, since it may
                                // have changed between the UI-thread check and this write.
                                if (trip != null && trip.canServerAssignToDrivers()) {
                                    driver.setApp_CurrentTrip(null);
                                    driver.setApp_LastTripId(trip.getId());
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        backgroundRealm.close();
                    }
                }
            });
        }
    }

    /**
     * Stores the count before reading the title back, because getPageTitle builds the text from
     * the stored count.
     */
    void onAssignedTripChanged(int assignedTripCount) {
        if (mAdapter != null)
            mAdapter.setAssignedTripCount(assignedTripCount);
        if (mTabLayout == null)
            return;
        TabLayout.Tab tab = mTabLayout.getTabAt(0);
        if (tab == null)
            return;
        tab.setText(mAdapter.getPageTitle(0));
    }

    /**
     * Unlike the other two count handlers, this one returns when there is no driver; tab 2 is the
     * scheduled page.
     */
    private void onScheduledTripsChanged(int scheduledTripCount) {
        if (mDriver == null)
            return;
        if (mAdapter != null)
            mAdapter.setScheduledTripCount(scheduledTripCount);
        if (mTabLayout == null)
            return;
        TabLayout.Tab tab = mTabLayout.getTabAt(2);
        if (tab == null)
            return;
        tab.setText(mAdapter.getPageTitle(2));
    }

    /**
     * Tab 1 is the real-time page; its title shows the count in parentheses when it is above zero.
     */
    private void onRealTimeTripsChanged(int count) {
        if (mAdapter != null)
            mAdapter.setRealTimeTripCount(count);
        if (mTabLayout == null)
            return;
        TabLayout.Tab tab = mTabLayout.getTabAt(1);
        if (tab == null)
            return;
        tab.setText(mAdapter.getPageTitle(1));
    }

    /**
     * Each location update is forwarded to the driver's connection; invalid drivers and errors are
     * ignored.
     */
    @Override
    protected void onLocationChanged(Location location) {
        try {
            if (mDriver == null || !mDriver.isValid())
                return;
            JobTransportConnections.get(mDriver).updateLocation();
        } catch (Exception ignore) {
        }
    }

    /**
     * Opens the profile screen and closes the drawer; a missing driver or any exception leaves the
     * screen as it is.
     */
    public void openProfileScreen(View v) {
        try {
            if (mDriver == null)
                return;
            Intent intent = ProfileScreenActivity.create(this, mDriver);
            startActivity(intent);
            DrawerLayout layout = findViewById(R.id.drawer_layout);
            layout.closeDrawer(Gravity.START);
        } catch (Exception ignore) {

        }
    }

    /**
     * Positions are fixed: 0 is assigned, 1 is real-time and 2 is scheduled. These must match the
     * indexes used by configInitialTab, updateFabs, the fab tags and the count handlers. The
     * counts only affect the titles.
     */
    private static class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final DriverDetails mDriver;
        private Context mContext;
        private int mAssignedTripCount;
        private int mScheduledTripCount;
        private int mRealTimeTripCount;

        SectionsPagerAdapter(Context context, FragmentManager fm, DriverDetails driver) {
            super(fm);
            mDriver = driver;
            mContext = context;
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment with the page's tag exists yet, so
         * each page is normally built once per fragment manager.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return AssignedJobsFragment.newInstance(mDriver);
                case 1:
                    return RealTimeFragment.newInstance(mDriver);
                case 2:
                    return ScheduledJobsFragment.newInstance(mDriver);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Assigned uses three strings: a count of 0 or less gives the "no trips" text, 1 gives
            // the single form, and 5 gives the format string with 5. The other pages append "(n)"
            // only when the count is above zero, e.g. 3 real-time jobs gives the real-time text
            // followed by "(3)".
            switch (position) {
                case 0:
                    if (mAssignedTripCount <= 0)
                        return mContext.getString(R.string.act_master_assigned_no_trips);
                    if (mAssignedTripCount == 1)
                        return mContext.getString(R.string.act_master_assigned_one_trips);
                    return mContext.getString(R.string.act_master_assigned_fmt_trips, mAssignedTripCount);
                case 1:
                    if (mRealTimeTripCount > 0)
                        return String.format(
                                java.util.Locale.US,
                                "%s(%d)",
                                mContext.getString(R.string.act_master_realtime),
                                mRealTimeTripCount);
                    return mContext.getString(R.string.act_master_realtime);
                case 2:
                    if (mScheduledTripCount > 0)
                        return String.format(
                                java.util.Locale.US,
                                "%s(%d)",
                                mContext.getString(R.string.act_master_scheduled),
                                mScheduledTripCount);
                    return mContext.getString(R.string.act_master_scheduled);
            }
            return null;
        }

        void setAssignedTripCount(int assignedTripCount) {
            mAssignedTripCount = assignedTripCount;
        }

        void setScheduledTripCount(int scheduledTripCount) {
            mScheduledTripCount = scheduledTripCount;
        }

        void setRealTimeTripCount(int count) {
            mRealTimeTripCount = count;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * Finds the page-0 fragment by the default FragmentPagerAdapter tag "android:switcher:<pager
     * id>:<position>"; if that page has not been created yet, nothing happens.
     */
    public void fabSort_Clicked(View v) {
        String tag = "android:switcher:" + mViewPager.getId() + ":0";
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if (f instanceof AssignedJobsFragment)
            ((AssignedJobsFragment) f).sort();
    }

    /**
     * Shows a toast shifted 20 dp beyond its usual offset, then sends a key-up carrying the
     * current location and the driver's company format.
     */
    public void fabKeyUp_Clicked(View v) {
        if (mDriver == null)
            return;
        Toast toast = Toast.makeText(this, R.string.action_key_up, Toast.LENGTH_SHORT);
        toast.setGravity(toast.getGravity(), toast.getXOffset(), toast.getYOffset() + (int) Utils.dp2Px(20.0F, this));
        toast.show();
        KeyUpData data = new KeyUpData();
        data.updateCurrentLocation();
        data.CompanyFormat = mDriver.getCompanyFormat();
        JobTransportConnections.get(mDriver).keyUp(data);

    }

    public void fabSms_Clicked(View v) {
        SmsDialogFragment.openUI(this, mDriver);
    }

    /**
     * Uses the same tag scheme to reach the scheduled page at position 2 and refresh it if it
     * exists.
     */
    public void fabRefresh_Clicked(View v) {
        String tag = "android:switcher:" + mViewPager.getId() + ":2";
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if (f instanceof ScheduledJobsFragment)
            ((ScheduledJobsFragment) f).refresh();
    }

    /**
     * Both manager callbacks re-read the full displayed count instead of adjusting a running
     * total.
     */
    @Override
    public void displayRealTimeJob(JobRealTimeManager manager, MessageObject messageObject) {
        onRealTimeTripsChanged(manager.getDisplayingMessagesCount());

    }

    @Override
    public void clearRealTimeJob(JobRealTimeManager manager, String id) {
        onRealTimeTripsChanged(manager.getDisplayingMessagesCount());
    }

    public void fabMap_Clicked(View v) {
        startActivity(CurrentLocationActivity.createIntent(this, mDriver));
    }
}
