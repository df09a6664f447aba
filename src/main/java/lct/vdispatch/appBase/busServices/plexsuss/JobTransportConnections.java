/*
 * Keeps one job transport connection per driver id, created on the first request as an
 * AutoJobTransportConnection, and lets callers run an action over all of them. This class never
 * removes a connection.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.util.SparseArray;

import java.util.ArrayList;

import lct.vdispatch.appBase.dtos.DriverDetails;

import com.github.signalr4j.client.Action;

public class JobTransportConnections {

    private static SparseArray<IJobTransportConnection> sConnections = new SparseArray<>();
    private static final Object sLocker = new Object();

    public static IJobTransportConnection get(DriverDetails driverDetails) {
        return get(driverDetails.getId());
    }

    public static IJobTransportConnection get(long driverId) {
        synchronized (sLocker) {
            IJobTransportConnection connection = sConnections.get((int) driverId);
            if (connection == null) {
                connection = new AutoJobTransportConnection(driverId);
                sConnections.put((int) driverId, connection);
            }
            return connection;
        }
    }

    public static void forEach(Action<IJobTransportConnection> act) {
        // Items are copied under the lock and the action runs after the lock is released, so a
        // slow action does not hold up get on other threads. The size read outside the lock only
        // sets the list's starting capacity.
        ArrayList<IJobTransportConnection> list = new ArrayList<>(sConnections.size());
        synchronized (sLocker) {
            for (int i = 0, size = sConnections.size(); i < size; i++) {
                list.add(sConnections.valueAt(i));
            }
        }
        for (IJobTransportConnection item : list) {
            // An exception from one action is ignored, so the remaining connections are still
            // visited.
            try {
                act.run(item);
            } catch (Exception e) {
            }
        }
    }
}
