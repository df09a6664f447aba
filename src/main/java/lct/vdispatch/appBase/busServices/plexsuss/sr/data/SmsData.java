/*
 * Command and message payload with a primitive SysId that defaults to 0, plus the inherited
 * position.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class SmsData extends BaseLocationData {

    public String Cmd;
    public String Message;

    public int SysId;

}
