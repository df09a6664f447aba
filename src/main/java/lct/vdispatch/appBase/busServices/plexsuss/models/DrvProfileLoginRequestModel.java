/*
 * Login request: RequestModel's device fields plus a code string.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvProfileLoginRequestModel extends RequestModel {

    public String code;
}
