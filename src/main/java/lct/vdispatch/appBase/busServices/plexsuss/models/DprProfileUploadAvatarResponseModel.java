/*
 * Avatar upload result. The avatar key is the field name itself.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DprProfileUploadAvatarResponseModel extends ResponseModel {

    public String avatar;
}
