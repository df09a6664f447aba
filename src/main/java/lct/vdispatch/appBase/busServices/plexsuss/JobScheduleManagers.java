package lct.vdispatch.appBase.busServices.plexsuss;

import android.util.SparseArray;

import lct.vdispatch.appBase.dtos.DriverDetails;

/**
 * One manager per driver id, keyed by the id cast to int as SparseArray needs. Only a creation
 * changes the id that current() returns.
 */
public class JobScheduleManagers {

    private static final SparseArray<JobScheduleManagerImpl> sManagers = new SparseArray<>();
    private static long sLastDriverId = 0;

    public static JobScheduleManager get(DriverDetails details) {
        return get(details.getId());
    }

    public static JobScheduleManager get(long driverId) {
        synchronized (sManagers) {
            JobScheduleManagerImpl r = sManagers.get((int) driverId);
            if (r == null) {
                sLastDriverId = driverId;
                r = new JobScheduleManagerImpl(driverId);
                sManagers.put((int) driverId, r);
            }
            return r;
        }
    }

    public static JobScheduleManager current() {
        synchronized (sManagers) {
            return sManagers.get((int) sLastDriverId);
        }
    }

    /**
     * Closes the manager before removing it, which cancels its pending hourly reload.
     */
    public static void remove(long driverId) {
        synchronized (sManagers) {
            JobScheduleManagerImpl r = sManagers.get((int) driverId);
            if (r != null) {
                r.close();
            }
            sManagers.remove((int) driverId);
        }
    }
}
