/*
 * Profile update result that adds nothing beyond ResponseModel's own fields.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvProfileUpdateResponseModel extends ResponseModel {

}
