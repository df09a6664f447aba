/*
 * Asynchronous contract for the cloud job actions, returning bolts Tasks. In the implementation
 * here, the Void tasks finish with null on success and fault otherwise, and jobConfirmAssign's
 * Boolean reports whether the server's status code was OK.
 */
package lct.vdispatch.appBase.busServices.plexsussCloud;

import bolts.Task;

import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobConfirmAssignRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobDetailsResponse;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobNotifyRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MBJobRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MbJobCompleteRequest;
import lct.vdispatch.appBase.busServices.plexsussCloud.models.MbJobSelectRequest;

public interface PlexsussCloudService {
    Task<Void> jobSelect(MbJobSelectRequest request);

    Task<Boolean> jobConfirmAssign(MBJobConfirmAssignRequest request);

    Task<Void> jobNotify(MBJobNotifyRequest request);

    Task<Void> jobComplete(MbJobCompleteRequest request);

    Task<MBJobDetailsResponse> jobDetails(MBJobRequest request);
}
