/*
 * Lists two dispatch transport kinds: signalR and push.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

public enum DispatchTransportType {
    signalR,
    push
}
