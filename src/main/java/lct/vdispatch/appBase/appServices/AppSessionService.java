/*
 * Runs the Android service that keeps a driver session alive while the app is not on screen. On
 * creation it stops at once if no session is open and an activity is visible. Otherwise it reopens
 * a session for the stored driver id when none is open, holds a partial wake lock and starts
 * location updates. The foreground notification is shown only while no activity is visible,
 * switched by onAppEnterBackground and onAppEnterForeground. AppSessionManager starts and stops
 * the service through the two static helpers, and sCurrent points at the running instance once
 * setup has finished.
 */
package lct.vdispatch.appBase.appServices;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import io.realm.Realm;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.KnownNotifications;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.AppSessionManager;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.utils.LocationConsumerHelper;
import lct.vdispatch.appBase.utils.Utils;

public class AppSessionService extends Service {
	/**
	 * Assigned only at the end of onCreate, so it stays null when onCreate stops the service
	 * early.
	 */
	public static AppSessionService sCurrent;
	
	public static AppSessionService getCurrent() {
		return sCurrent;
	}
	
	/**
	 * Returns false only when stopService throws; true does not mean a service was running.
	 */
	public static boolean tryStopRunningService(Context context) {
		try {
			context.stopService(new Intent(context, AppSessionService.class));
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * From API 26 on, startForegroundService obliges the service to call startForeground soon
	 * after it is created, which configStartForeground at the top of onCreate does.
	 */
	public static boolean tryOpenService(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(new Intent(context, AppSessionService.class));
			} else {
				context.startService(new Intent(context, AppSessionService.class));
			}
			context.startService(new Intent(context, AppSessionService.class));
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private PowerManager.WakeLock mWakeLock;
	private LocationConsumerHelper mLocationConsumerHelper;
	/**
	 * True only after startForeground succeeded, so repeated background/foreground calls act only
	 * when the state actually changes.
	 */
	private boolean mHasStartForeground = false;
	
	public AppSessionService() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// startForegroundService requires startForeground in time, even when the service stops
		// itself below. The notification goes again at the end while an activity is in front.
		configStartForeground();
		
		boolean killService = false;

		// With no session open and an activity visible, the service stops without taking a wake
		// lock or starting location updates.
		if (!AppSessionManager.isOpening() && App.getAppContext().hasForegroundActivities()) {
			this.stopSelf();
			return;
		}
		
		// Reached when the service is recreated with no session in memory: it reopens the session
		// for the stored driver id, or stops if that record is missing or App.isCurrentDriver
		// rejects it; if the query throws, killService stays false and setup continues without a
		// session.
		if (!AppSessionManager.isOpening()) {
			AppSettings appSettings = AppSettings.getInstance();
			Realm realm = Realm.getDefaultInstance();
			try {
				DriverDetails driverDetails = realm.where(DriverDetails.class).equalTo("id", appSettings.getCurrentDriverId()).findFirst();
				if (App.isCurrentDriver(driverDetails)) {
					AppSessionManager.openSession(driverDetails);
				} else {
					killService = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				realm.close();
			}
			if (killService) {
				stopSelf();
				return;
			}
		}
		
		try {
			PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				// The partial wake lock keeps the CPU running with the screen off until onDestroy
				// releases it.
				mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "App:appSession");
				mWakeLock.acquire();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		// Location updates run for the whole life of the service and are disposed in onDestroy.
		mLocationConsumerHelper = new LocationConsumerHelper(this, null);
		mLocationConsumerHelper.startRequestUpdateLocation();

		// Removes the notification posted at the start of onCreate while an activity is in front.
		if (App.getAppContext().hasForegroundActivities()) {
			configStopForeground();
		}

		sCurrent = this;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after killing it, and recreation runs
		// onCreate again, which reopens the session.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();

		// Cleared only if it still points to this instance, so a newer instance keeps its
		// reference.
		if (sCurrent == this) sCurrent = null;

		configStopForeground();
		
		if (mWakeLock != null) {
			try {
				mWakeLock.release();
				mWakeLock = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		if (mLocationConsumerHelper != null) {
			mLocationConsumerHelper.dispose();
			mLocationConsumerHelper = null;
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Stops the service when the task is removed, then hands the event to the application
		// object.
		stopSelf();
		App.getAppContext().onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Posts on the foreground-service channel; tapping it resumes the app through the pending
	 * intent from Utils.
	 */
	private Notification createNotification() {
		return new NotificationCompat.Builder(this, KnownNotifications.CHANNEL_ID_FOREGROUND_SERVICE)
			.setContentTitle(getString(R.string.app_name))
			.setContentText("Tap to open " + getString(R.string.app_name))
			.setSmallIcon(R.mipmap.ic_launcher)
			.setContentIntent(Utils.createResumePendingAppIntent(this))
			.build();
	}


	public void onAppEnterBackground() {
		configStartForeground();
	}

	public void onAppEnterForeground() {
		configStopForeground();
	}

    /**
     * Exceptions are printed and swallowed, and the flag is set only after success, so a later
     * call tries again.
     */
    private void configStartForeground() {
		try {
			if (!mHasStartForeground) {
				startForeground(KnownNotifications.ID_APP_SESSION_SERVICE, createNotification());
				mHasStartForeground = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void configStopForeground() {
		try {
			if (mHasStartForeground) {
				stopForeground(true);
				mHasStartForeground = false;
			}
		}  catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
