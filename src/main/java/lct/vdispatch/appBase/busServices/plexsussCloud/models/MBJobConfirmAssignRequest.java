package lct.vdispatch.appBase.busServices.plexsussCloud.models;

/**
 * Assignment answer for a job. is_accepted is a primitive, so it is false unless set, unlike the
 * nullable boxed fields.
 */
public class MBJobConfirmAssignRequest extends MBJobRequest {
    public String By;
    public Boolean ByMath;

    public String reason;

    public boolean is_accepted;
    public Double Meters;
    public Double Minutes;
}
