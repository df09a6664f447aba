/*
 * Job id payload that also carries the position captured when it is constructed.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class JobDetailsData extends BaseLocationData {

    public String JobId;

}
