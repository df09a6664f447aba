/*
 * Names the states a job transport connection can be in.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

public enum JobTransportConnectionState {
    Disconnected,
    AccessDeny,
    Connecting,
    Connected,
    Ready
}
