/*
 * Plain result holder with a primitive KeepLogin flag, defaulting to false, and a message string.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr;

public class SRAuthenticationErrorResults {

    public boolean KeepLogin;
    public String Message;
}
