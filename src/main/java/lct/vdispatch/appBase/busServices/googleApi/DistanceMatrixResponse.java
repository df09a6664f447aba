package lct.vdispatch.appBase.busServices.googleApi;

import com.google.gson.annotations.SerializedName;

/**
 * Distance Matrix reply: one row per origin, each with one element per destination.
 */
public class DistanceMatrixResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("rows")
    private Row[] rows;

    public String getStatus() {
        return status;
    }

    public Row[] getRows() {
        return rows;
    }

    public static class Row {
        @SerializedName("elements")
        private Elements[] elements;

        public Elements[] getElements() {
            return elements;
        }
    }
}
