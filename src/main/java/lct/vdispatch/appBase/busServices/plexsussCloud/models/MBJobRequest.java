/*
 * Common job request: the job id plus an optional position, boxed so it can be null.
 */
package lct.vdispatch.appBase.busServices.plexsussCloud.models;

public class MBJobRequest extends TCRequest {
    public String job_id;

    public Double lat;
    public Double lon;
}
