/*
 * Tracks the app's activities through lifecycle callbacks and uses them to tell the session
 * service when the app enters the foreground or background. It also queues work until an activity
 * is resumed, creates the notification channels, and can bring the app's task back to the front.
 * Started and stopped events move a visible counter, which drives the foreground and background
 * signals; the background signal waits one second first. Resumed and paused events maintain a
 * weakly held list of foreground activities. Created and destroyed events move a second counter,
 * which decides how a removed task closes the session.
 */
package lct.vdispatch.appBase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDexApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import lct.vdispatch.appBase.appServices.AppSessionService;
import lct.vdispatch.appBase.busServices.AppInitializer;
import lct.vdispatch.appBase.busServices.AppSessionManager;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.activities.EmptyActivity;
import lct.vdispatch.appBase.ui.core.BaseActivity;

public class App extends MultiDexApplication {
    /**
     * Assigned in onCreate, so getAppContext returns null before the application object is
     * created.
     */
    private static App sInstance;

    /**
     * Holds weak references to resumed activities, so an entry never keeps an activity alive.
     * Entries leave on pause or destroy, or once the activity is collected or finishing.
     */
    private final ArrayList<WeakReference<Activity>> mForegroundActivities = new ArrayList<>();
    /**
     * The most recently resumed activity. It is not cleared on pause, so it can point at a stopped
     * activity; tryResumeApp relies on that to find a task to bring forward.
     */
    private WeakReference<Activity> mWeakTopActivity;
    /**
     * Null when nothing is waiting. It is created lazily by runOnForeground and emptied the next
     * time addForegroundActivity adds a new entry.
     */
    private ArrayList<Runnable> mForegroundPendingRunnables;
    /**
     * Set when an activity is created and cleared when that same activity resumes or is destroyed.
     * A live target means an activity sits between creation and resume.
     */
    private WeakReference<Activity> mWeakCreatingActivity;
    /**
     * Number of starts minus number of stops; zero or less means nothing is visible.
     */
    private AtomicLong mVisibleActivitiesCounter = new AtomicLong();
    /**
     * Number of creations minus number of destructions; onTaskRemoved reads it.
     */
    private AtomicLong mCreatedActivitiesCounter = new AtomicLong();
    /**
     * Main-looper handler for the delayed background check and the delayed checks after the task
     * is removed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public static App getAppContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());

        AppInitializer.init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }

        //If no activity became visible shortly after start, the app is already in background,
        //so onAppEnterBackground gets called for that case too
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // For example, when only a service starts the process, no activity starts, the
                // counter stays 0 and background is reported.
                if (mVisibleActivitiesCounter.get() <= 0) {
                    onAppEnterBackground();
                }
            }
        }, 1000);
    }

    @Override
    public void onTerminate() {
        // This method is for use in emulated process environments. It will never be called on a production
        // Android device, where processes are removed by simply killing them; no user code (including this
        // callback) is executed when doing so.
        AppSessionManager.closeCurrentSession(false);
        super.onTerminate();
    }

    public boolean hasForegroundActivities() {
        // Trimming first stops collected or finishing activities from counting as foreground.
        trimForegroundActivities();
        return mForegroundActivities.size() > 0;
    }

    /**
     * Matches the exact class only, so subclasses are excluded. It does not trim, so finishing
     * activities can still appear.
     */
    public ArrayList<Activity> getForegroundActivitiesOfClass(Class<? extends Activity> activityClass) {
        ArrayList<Activity> list = new ArrayList<>();

        for (WeakReference<Activity> ref : mForegroundActivities) {
            Activity a = ref.get();
            if (a != null) {
                if (a.getClass() == activityClass) {
                    list.add(a);
                }
            }
        }

        return list;
    }

    public ArrayList<Activity> getForegroundActivities() {
        ArrayList<Activity> list = new ArrayList<>();

        for (WeakReference<Activity> ref : mForegroundActivities) {
            Activity a = ref.get();
            if (a != null) {
                list.add(a);
            }
        }

        return list;
    }

    public Activity getTopActivity() {
        return mWeakTopActivity != null ? mWeakTopActivity.get() : null;
    }

    /**
     * Runs on resume. If the activity is already listed, it returns early, so queued runnables run
     * only when a new entry is added.
     */
    private void addForegroundActivity(Activity activity) {
        trimForegroundActivities();
        clearCreatingActivity(activity);

        mWeakTopActivity = new WeakReference<>(activity);

        for (Iterator<WeakReference<Activity>> i = mForegroundActivities.iterator(); i.hasNext(); ) {
            WeakReference<Activity> ref = i.next();
            Activity a = ref.get();
            if (a == null) {
                i.remove();
            } else if (a == activity) {
                return;
            }
        }

        mForegroundActivities.add(new WeakReference<>(activity));

        if (mForegroundPendingRunnables != null) {
            // The queue is detached before running so runnables can safely call runOnForeground.
            // The list is now non-empty, so such calls run immediately instead of being queued
            // again.
            ArrayList<Runnable> runnables = mForegroundPendingRunnables;
            mForegroundPendingRunnables = null;
            for (Runnable r : runnables) {
                r.run();
            }
        }
    }

    private void removeForegroundActivity(Activity activity) {
        for (Iterator<WeakReference<Activity>> i = mForegroundActivities.iterator(); i.hasNext(); ) {
            WeakReference<Activity> ref = i.next();
            Activity a = ref.get();
            // Removes the given activity and any cleared references in one pass; the trim then
            // drops finishing ones.
            if (a == null || a == activity) {
                i.remove();
            }
        }
        trimForegroundActivities();
    }

    private void clearCreatingActivity(Activity activity) {
        if (mWeakCreatingActivity != null) {
            Activity a = mWeakCreatingActivity.get();
            if (a == activity) {
                mWeakCreatingActivity = null;
            }
        }
    }

    private void trimForegroundActivities() {
        if (mForegroundActivities.isEmpty()) return;

        for (Iterator<WeakReference<Activity>> i = mForegroundActivities.iterator(); i.hasNext(); ) {
            WeakReference<Activity> ref = i.next();
            Activity a = ref.get();
            if (a == null || a.isFinishing()) {
                i.remove();
            }
        }
    }

    /**
     * Runs the runnable at once if a resumed, non-finishing activity exists. Otherwise it is
     * queued and runs, in the order queued, when the next activity is added.
     */
    public void runOnForeground(Runnable runnable) {
        if (hasForegroundActivities()) {
            runnable.run();
        } else {
            if (mForegroundPendingRunnables == null) {
                mForegroundPendingRunnables = new ArrayList<>();
            }
            mForegroundPendingRunnables.add(runnable);
        }
    }

    private void createNotificationChannels() {
        try {
            // Both channels share the app name as their title. The default channel stays at high
            // importance.
            NotificationChannel defaultChannel = new NotificationChannel(KnownNotifications.CHANNEL_ID_DEFAULT,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            defaultChannel.setLightColor(Color.BLUE);
            defaultChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            NotificationChannel foregroundServiceChannel = new NotificationChannel(KnownNotifications.CHANNEL_ID_FOREGROUND_SERVICE,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);

            foregroundServiceChannel.setLightColor(Color.BLUE);
            // The foreground-service channel is created as high and then lowered to minimum
            // importance. It is also hidden on the lock screen, which keeps the service's
            // persistent notification unobtrusive.
            foregroundServiceChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
            foregroundServiceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannels(
                        Arrays.asList(defaultChannel, foregroundServiceChannel)
                );
            }
        } catch (Throwable e) {
            // A channel failure is printed and ignored so that application start-up continues.
            e.printStackTrace();
        }
    }

    public void tryResumeApp() {
        tryResumeApp(true);
    }

    /**
     * Only BaseActivity entries that are started or resumed count; other activity types are
     * ignored. If iterating throws, the top activity decides instead, and when that is not a
     * BaseActivity the method answers true.
     */
    public boolean isForeground() {
        try {
            for (WeakReference<Activity> item : mForegroundActivities) {
                Activity act = item.get();
                if (act instanceof BaseActivity) {
                    BaseActivity ba = (BaseActivity) act;
                    if (ba.isActivityResumed() || ba.isActivityStarted()) {
                        return true;
                    }
                }
            }

            return false;
        } catch (Exception e) {
            Activity top = getTopActivity();
            if (top instanceof BaseActivity) {
                BaseActivity ba = (BaseActivity) top;
                return ba.isActivityResumed() || ba.isActivityStarted();
            }
        }

        return true;
    }

    /**
     * Returns early if the app is foreground or an activity is mid-creation. It then moves the top
     * activity's task to the front. If that activity is not yet started and resumed and withUI is
     * set, it checks again 500 ms later and launches EmptyActivity in a new task if still needed.
     */
    public void tryResumeApp(boolean withUI) {
        try {
            if (isForeground()) return;
            //Activity restarting?
            if (mWeakCreatingActivity != null) if (mWeakCreatingActivity.get() != null) return;

            Activity activity = getTopActivity();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    ActivityManager am = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        // With no top activity, getTaskId throws on null; the surrounding catch
                        // prints it and the checks below then do nothing.
                        am.moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (activity instanceof BaseActivity) {
                if (((BaseActivity) activity).isActivityStartedAndResumed()) {
                    return;
                }
            }

            if (!withUI) return;

            if (activity instanceof BaseActivity) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!((BaseActivity) activity).isActivityStartedAndResumed()) {
                                Intent i = new Intent(activity, EmptyActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isCurrentDriver(DriverDetails driver) {
        if (!UserService.getInstance(getAppContext()).isCompanyLoggedIn())
            return false;

        // A driver counts as current only while a company is logged in, the driver is non-null and
        // signed in to the app, and its id equals the stored current driver id.
        return driver != null && driver.isApp_SignedIn() && driver.getId() == AppSettings.getInstance().getCurrentDriverId();
    }

    public static void finishAllActivities(Activity currentActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // finishAffinity closes this activity and those below it in the same task.
            currentActivity.finishAffinity();
        } else {
            currentActivity.finish();
            // On the older path the process exits here, so the session close below is reached only
            // on the finishAffinity path.
            System.exit(0);
        }

        AppSessionManager.closeCurrentSession();
    }

    public void onTaskRemoved(Intent rootIntent) {
        // With no created activities left, the session is closed at once using the false overload.
        if (mCreatedActivitiesCounter.get() <= 0) {
            AppSessionManager.closeCurrentSession(false);
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (mCreatedActivitiesCounter.get() <= 0) {
                    AppSessionManager.closeCurrentSession();
                }
            }
        };

        // The same check runs at 500, 1000 and 2000 ms so that activities still being destroyed
        // have time to bring the counter to zero. Each check that finds zero calls
        // closeCurrentSession.
        mHandler.postDelayed(task, 500);
        mHandler.postDelayed(task, 1000);
        mHandler.postDelayed(task, 2000);
    }

    private void onAppEnterForeground() {
        // Does nothing when no session service is currently running.
        AppSessionService service = AppSessionService.getCurrent();
        if (service != null) {
            service.onAppEnterForeground();
        }
    }

    private void onAppEnterBackground() {
        AppSessionService service = AppSessionService.getCurrent();
        if (service != null) {
            service.onAppEnterBackground();
        }
    }

    /**
     * Keeps the counters, the foreground list and the creating marker in step with each activity's
     * lifecycle.
     */
    private class MyActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mCreatedActivitiesCounter.incrementAndGet();

            mWeakCreatingActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The increment is positive unless the counter had gone negative, so in practice every
            // start reports foreground.
            if (mVisibleActivitiesCounter.incrementAndGet() > 0) {
                onAppEnterForeground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            addForegroundActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            removeForegroundActivity(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The one-second delay absorbs brief dips to zero. For example, during rotation the
            // count goes from 1 to 0 on stop and back to 1 on the new start, so by the check it is
            // 1 and no background is reported.
            if (mVisibleActivitiesCounter.decrementAndGet() <= 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mVisibleActivitiesCounter.get() <= 0) {
                            onAppEnterBackground();
                        }
                    }
                }, 1000);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Destruction clears the activity from every tracking structure so that stale
            // references cannot mark the app as foreground or mid-creation.
            mCreatedActivitiesCounter.decrementAndGet();

            removeForegroundActivity(activity);
            clearCreatingActivity(activity);
        }
    }
}
