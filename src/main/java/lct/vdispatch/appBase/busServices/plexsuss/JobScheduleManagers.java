/*
 * Keeps one JobScheduleManagerImpl per driver id in a static SparseArray, and every access locks
 * on that array. get, by DriverDetails or by id, creates a manager on the first request and
 * records that id for current(); it does not call start. remove closes the manager, which stops
 * its hourly reload, and then drops it. current() returns null once the recorded driver is
 * removed, until get creates another manager.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.util.SparseArray;

import lct.vdispatch.appBase.dtos.DriverDetails;

public class JobScheduleManagers {

    private static final SparseArray<JobScheduleManagerImpl> sManagers = new SparseArray<>();
    private static long sLastDriverId = 0;

    public static JobScheduleManager get(DriverDetails details) {
        return get(details.getId());
    }

    public static JobScheduleManager get(long driverId) {
        synchronized (sManagers) {
            JobScheduleManagerImpl manager = sManagers.get((int) driverId);
            if (manager == null) {
                sLastDriverId = driverId;
                manager = new JobScheduleManagerImpl(driverId);
                sManagers.put((int) driverId, manager);
            }
            return manager;
        }
    }

    public static JobScheduleManager current() {
        synchronized (sManagers) {
            return sManagers.get((int) sLastDriverId);
        }
    }

    public static void remove(long driverId) {
        synchronized (sManagers) {
            JobScheduleManagerImpl manager = sManagers.get((int) driverId);
            if (manager != null) {
                manager.close();
            }
            sManagers.remove((int) driverId);
        }
    }
}
