/*
 * Completion report for jobComplete; rate and price are boxed and may stay null.
 */
package lct.vdispatch.appBase.busServices.plexsussCloud.models;

public class MbJobCompleteRequest extends MBJobRequest {
    public String comment;
    public Integer rate;
    public Double price;
}
