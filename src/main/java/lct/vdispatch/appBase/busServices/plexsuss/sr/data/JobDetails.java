/*
 * Holds two nullable Double amounts, PriceByDriver and PaidAmount, with no behaviour.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class JobDetails {

    public Double PriceByDriver;
    public Double PaidAmount;
}
