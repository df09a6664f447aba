/*
 * Keeps one JobNotifyUpdateManager per driver in a process-wide map, with every access
 * synchronized on that map. get creates the manager the first time it is asked for a driver.
 * remove closes the driver's manager and then drops it from the map.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.util.SparseArray;

import lct.vdispatch.appBase.dtos.DriverDetails;

public class JobNotifyUpdateManagers {
    private static final SparseArray<JobNotifyUpdateManager> sManagers = new SparseArray<>();

    public static JobNotifyUpdateManager get(DriverDetails driver) {
        synchronized (sManagers) {
            // The key is the driver id narrowed to int.
            JobNotifyUpdateManager manager = sManagers.get((int) driver.getId());
            if (manager == null) {
                manager = new JobNotifyUpdateManager(driver);
                sManagers.put((int) driver.getId(), manager);
            }

            return manager;
        }
    }

    public static void remove(long driverId) {
        synchronized (sManagers) {
            JobNotifyUpdateManager manager = sManagers.get((int) driverId);
            if (manager != null) {
                // The manager is closed before it leaves the map, so it stops syncing.
                manager.close();
            }
            sManagers.remove((int) driverId);
        }
    }
}
