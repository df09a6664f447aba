/*
 * Keeps at most one driver session for the whole process; sLocker guards swapping the current
 * session. openSession replaces a session that belongs to a different driver, then opens the new
 * one, which starts that driver's job managers, and starts AppSessionService. closeCurrentSession
 * clears the session and stops the service.
 */
package lct.vdispatch.appBase.busServices;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.appServices.AppSessionService;
import lct.vdispatch.appBase.busServices.plexsuss.JobAssignConfirmManagers;
import lct.vdispatch.appBase.busServices.plexsuss.JobNotifyUpdateManagers;
import lct.vdispatch.appBase.busServices.plexsuss.JobRealTimeManagers;
import lct.vdispatch.appBase.busServices.plexsuss.JobScheduleManagers;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnections;
import lct.vdispatch.appBase.dtos.DriverDetails;

public class AppSessionManager {

	private static final Object sLocker = new Object();

	/**
	 * Holds one driver's job managers. open and close are synchronized on the session and made
	 * idempotent by mOpened.
	 */
	public static class DriverSession {
		DriverSession(DriverDetails driverDetails) {
			this.mDriverId = driverDetails.getId();
		}
		private long mDriverId;
		private boolean mOpened;

		synchronized void open(DriverDetails driverDetails) {
			if (this.mOpened) return;
			// Details for a different driver are ignored, so the session stays closed.
			if (driverDetails.getId() != this.mDriverId) return;
			// Applies the driver's location settings to AppSettings first, then starts the
			// transport connection and the managers.
			AppSettings.getInstance().loadFromDriver(driverDetails);
			JobTransportConnections.get(driverDetails).start();
			JobNotifyUpdateManagers.get(driverDetails).load();
			JobAssignConfirmManagers.get(driverDetails).load();
			JobRealTimeManagers.get(driverDetails).start();
			JobScheduleManagers.get(driverDetails).start();
			this.mOpened = true;
		}

		public boolean isOpened() {
			return mOpened;
		}

		synchronized void close(boolean unregisterPushService) {
			if (!this.mOpened) return;
			// The flag is cleared first, so a repeated close returns early.
			this.mOpened = false;
			JobTransportConnections.get(this.mDriverId).stop(unregisterPushService);
			JobNotifyUpdateManagers.remove(this.mDriverId);
			JobAssignConfirmManagers.remove(this.mDriverId);
			JobRealTimeManagers.remove(this.mDriverId);
			JobScheduleManagers.remove(this.mDriverId);
		}

		public long getDriverId() {
			return this.mDriverId;
		}
	}
	private static DriverSession sCurrentSession;

	public static void openSession(DriverDetails driverDetails) {
		DriverSession old = null;
		DriverSession driverSession;
		// Example: driver 5 is open and openSession is called for driver 7, so driver 5's session
		// becomes old and a new one is created. Called again for driver 5 while 5 is open, the
		// session is reused and nothing more happens.
		synchronized (sLocker) {
			if (sCurrentSession != null && sCurrentSession.getDriverId() != driverDetails.getId()) {
				old = sCurrentSession;
				sCurrentSession = null;
			}
			if (sCurrentSession == null) {
				sCurrentSession = new DriverSession(driverDetails);
			}
			driverSession = sCurrentSession;
		}
		// Closing and opening happen outside sLocker, so slow manager start or stop does not block
		// isOpening.
		if (old != null) old.close(true);
		if (!driverSession.isOpened()) {
			driverSession.open(driverDetails);
			// The service is started only by the call that actually opened the session.
			AppSessionService.tryOpenService(App.getAppContext());
		}
	}

	public static void closeCurrentSession() {
		closeCurrentSession(true);
	}

	public static void closeCurrentSession(Boolean unregisterPushService) {
		DriverSession old;
		synchronized (sLocker) {
			old = sCurrentSession;
			sCurrentSession = null;
		}
		if (old != null) old.close(unregisterPushService);
		// The service is stopped even when no session was open.
		AppSessionService.tryStopRunningService(App.getAppContext());
	}

	/**
	 * Does nothing unless the given driver owns the current session.
	 */
	public static void closeSession(long driverId, boolean unregisterPushService) {
		DriverSession current = sCurrentSession;
		if (current != null && current.getDriverId() == driverId) {
			closeCurrentSession(unregisterPushService);
		}
	}

	public static boolean isOpening() {
		synchronized (sLocker) {
			return sCurrentSession != null;
		}
	}

	public static DriverSession currentSession() {
		return sCurrentSession;
	}

}
