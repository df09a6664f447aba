package lct.vdispatch.appBase.busServices.plexsussCloud.models;

/**
 * Job details reply; it inherits code and message, so TCResponse.isSuccess applies to it too.
 */
public class MBJobDetailsResponse extends TCResponse {
    public Double paid_amount;
    public Double price_by_driver;
}
