/*
 * File data creation result: ResponseModel's fields plus the created id.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class DprFileDataCreateResponseModel extends ResponseModel {

    @SerializedName("id")
    public String id;
}
