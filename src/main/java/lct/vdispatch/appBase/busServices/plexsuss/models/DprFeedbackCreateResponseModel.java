/*
 * Feedback creation result: ResponseModel's fields plus the new record's id.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class DprFeedbackCreateResponseModel extends ResponseModel {

    @SerializedName("id")
    public String Id;
}
