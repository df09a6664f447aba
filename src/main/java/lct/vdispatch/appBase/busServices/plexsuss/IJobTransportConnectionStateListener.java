/*
 * Callback receiving a connection's new state along with the object that reported it.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

public interface IJobTransportConnectionStateListener {
    void onStateChanged(Object sender, JobTransportConnectionState state);
}
