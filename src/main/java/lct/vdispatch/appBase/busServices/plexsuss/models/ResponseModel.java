package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the company API's replies. code is ResponseCodes.OK on success; message explains a failure.
 */
public class ResponseModel {

    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;
}
