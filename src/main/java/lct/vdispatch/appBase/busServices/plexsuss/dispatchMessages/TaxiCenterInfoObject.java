/*
 * AccessToken has no SerializedName, so its JSON key is the field name.
 */
package lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages;

public class TaxiCenterInfoObject {

    public String AccessToken;
}
