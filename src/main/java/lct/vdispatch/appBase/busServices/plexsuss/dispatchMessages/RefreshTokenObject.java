/*
 * Holds the old_token value sent under MessageObject's RTO key.
 */
package lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenObject{

    @SerializedName("old_token")
    public String OldToken;

}
