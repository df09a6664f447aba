/*
 * SMS list result whose private items field is reached through getItems and setItems. Gson fills
 * it by reflection from the items key.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lct.vdispatch.appBase.dtos.Sms;

public class DrvSmsListResponseModel extends ResponseModel {
    @SerializedName("items")
    private List<Sms> items;

    public DrvSmsListResponseModel() {

    }

    /**
     * Returns null, not an empty list, when the response had no items key.
     */
    public List<Sms> getItems() {
        return items;
    }

    public void setItems(List<Sms> items) {
        this.items = items;
    }
}
