/*
 * Profile update request: RequestModel's device fields plus name and phone.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvProfileUpdateRequestModel extends RequestModel {

    public String name;

    public String phone;
}
