/*
 * Selection request for jobSelect; its field names are lowercase, unlike the similar
 * confirm-assign fields.
 */
package lct.vdispatch.appBase.busServices.plexsussCloud.models;

public class MbJobSelectRequest extends MBJobRequest {
    public String by;
    public Boolean byMath;
    public Double meters;
    public Double minutes;
}
