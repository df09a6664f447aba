/*
 * Contract for a driver's link to the dispatcher: start and stop control its lifetime, getState
 * reports its status, the update methods push data out, and each job or chat operation returns a
 * bolts Task that completes with the outcome.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import bolts.Task;

import lct.vdispatch.appBase.busServices.plexsuss.sr.data.ChatMessageData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobAssignConfirmData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobCompleteData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobDetails;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobDetailsData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobNotifyData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.JobSelectData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.KeyUpData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.SmsData;

public interface IJobTransportConnection {
    void start();
    /**
     * AutoJobTransportConnection passes its own force argument here when tearing down a
     * connection.
     */
    void stop(boolean unregisterInDispatcher);

    JobTransportConnectionState getState();

    void update();
    void updatePushToken();
    void updateLocation();
    void requestDriverDetails();

    /**
     * Implementations report changes with themselves as sender; AutoJobTransportConnection
     * compares that sender with its current connection to ignore stale ones.
     */
    void setStateListener(IJobTransportConnectionStateListener listener);

    Task<Void> keyUp(KeyUpData data);

    Task<Void> sms(SmsData data);
    Task<Void> jobSelect(JobSelectData data);
    Task<Boolean> jobAssignConfirm(JobAssignConfirmData data);
    Task<Void> jobNotify(JobNotifyData data);
    Task<Void> jobComplete(JobCompleteData data);
    Task<JobDetails> jobDetails(JobDetailsData data);

    Task<Void> chatPost(ChatMessageData data);
}
