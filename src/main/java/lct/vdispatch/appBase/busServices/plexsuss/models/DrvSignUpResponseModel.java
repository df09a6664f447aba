/*
 * Sign-up result that adds nothing beyond ResponseModel's own fields.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvSignUpResponseModel extends ResponseModel{
}
