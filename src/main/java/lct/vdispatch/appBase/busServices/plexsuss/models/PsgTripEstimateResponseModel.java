/*
 * Estimate results, each pairing a vehicle_type_id with a price. Both are primitives, so an entry
 * missing either one reads 0.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PsgTripEstimateResponseModel {

    @SerializedName("results")
    public ArrayList<EstimateResult> results;

    public static class EstimateResult {

        @SerializedName("vehicle_type_id")
        public int vehicle_type_id;

        @SerializedName("price")
        public double price;
    }
}
