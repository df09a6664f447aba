/*
 * Signature upload result. The signature key is the field name itself.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DprProfileUploadSignatureResponseModel extends ResponseModel {

    public String signature;
}
