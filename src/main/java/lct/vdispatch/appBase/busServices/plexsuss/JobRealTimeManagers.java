/*
 * Keeps one JobRealTimeManagerImpl per driver in a static SparseArray, and every access locks on
 * that array. get creates a manager on the first request for a driver and records that driver as
 * the one current() returns. remove closes a manager before dropping it. Once the recorded driver
 * is removed, current() returns null until get creates another manager.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.util.SparseArray;

import lct.vdispatch.appBase.dtos.DriverDetails;

public class JobRealTimeManagers {

    private static final SparseArray<JobRealTimeManagerImpl> sManagers = new SparseArray<>();
    private static long sLastDriverId = 0;

    public static JobRealTimeManager get(DriverDetails details) {
        synchronized (sManagers) {
            JobRealTimeManagerImpl manager = sManagers.get((int) details.getId());
            if (manager == null) {
                sLastDriverId = details.getId();
                manager = new JobRealTimeManagerImpl(details.getId());
                sManagers.put((int) details.getId(), manager);
            }
            return manager;
        }
    }

    public static JobRealTimeManager current() {
        synchronized (sManagers) {
            return sManagers.get((int) sLastDriverId);
        }
    }

    public static void remove(long driverId) {
        synchronized (sManagers) {
            JobRealTimeManagerImpl manager = sManagers.get((int) driverId);
            if (manager != null) {
                manager.close();
            }
            sManagers.remove((int) driverId);
        }
    }
}
