/*
 * Pairs a dispatch transport type with its job transport connection state. Both are final fields
 * set once by the constructor.
 */
package lct.vdispatch.appBase.messages;

import lct.vdispatch.appBase.busServices.plexsuss.DispatchTransportType;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnectionState;

public class TransportConnectionStateMessage {

    private final DispatchTransportType mTransportType;
    private final JobTransportConnectionState mStatus;

    public TransportConnectionStateMessage(DispatchTransportType transportType, JobTransportConnectionState status) {
        this.mTransportType = transportType;
        this.mStatus = status;
    }

    public DispatchTransportType getTransportType() {
        return mTransportType;
    }

    /**
     * Returns the connection state that was passed to the constructor as status.
     */
    public JobTransportConnectionState getAuthenticationStatus() {
        return mStatus;
    }
}
