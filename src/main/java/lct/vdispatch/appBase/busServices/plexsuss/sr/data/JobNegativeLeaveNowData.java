/*
 * Carries only a job id, plus the inherited position filled in on construction.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class JobNegativeLeaveNowData extends BaseLocationData {

    public String JobId;
}
