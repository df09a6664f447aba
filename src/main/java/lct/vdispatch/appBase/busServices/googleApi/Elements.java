/*
 * Gson fills this class from one element of a distance-matrix row by the SerializedName keys.
 * Distance and duration share the nested Value type, which pairs a number for arithmetic with its
 * preformatted text.
 */
package lct.vdispatch.appBase.busServices.googleApi;

import com.google.gson.annotations.SerializedName;

/**
 * One origin-destination pair: distance in meters and duration in seconds.
 */
public class Elements {
    @SerializedName("status")
    private String status;

    @SerializedName("distance")
    private Value distance;

    @SerializedName("duration")
    private Value duration;

    public String getStatus() {
        return status;
    }

    public Value getDistance() {
        return distance;
    }

    public Value getDuration() {
        return duration;
    }

    /**
     * Any key missing from the JSON stays at its Java default, so value reads 0 and text reads
     * null.
     */
    public static class Value {
        @SerializedName("value")
        private double value;

        @SerializedName("text")
        private String text;

        public double getValue() {
            return value;
        }

        public String getText() {
            return text;
        }
    }
}
