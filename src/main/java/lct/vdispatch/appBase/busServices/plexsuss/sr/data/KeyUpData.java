/*
 * Carries a company format string plus the position captured at construction.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class KeyUpData extends BaseLocationData {

    public String CompanyFormat;
}
