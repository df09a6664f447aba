/*
 * Public-field model of a driver's avatar, phone, name, two amounts and fee type, where every
 * field may be null.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr;

public class SRDriverDetails {

    public String Avatar;
    public String Phone;
    public String Name;
    public Double Amount;
    public Double WorkAmt;
    public String BaseFeeType;

}
