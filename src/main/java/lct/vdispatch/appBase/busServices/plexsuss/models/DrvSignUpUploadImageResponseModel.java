/*
 * Image upload result. The path key is the field name itself.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvSignUpUploadImageResponseModel extends ResponseModel{
public String path;
}
