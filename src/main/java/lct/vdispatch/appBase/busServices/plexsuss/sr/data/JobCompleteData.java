/*
 * Completion payload for a job with comment, price and rating, plus the position captured at
 * construction.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class JobCompleteData extends BaseLocationData {

    public String JobId;
    public String Comment;
    public Double Price;
    public Integer Rate;
}
