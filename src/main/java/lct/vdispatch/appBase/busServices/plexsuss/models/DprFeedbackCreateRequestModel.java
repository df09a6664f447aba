/*
 * Request body for creating feedback: a text, an app rating, and nested passenger, driver and trip
 * blocks. Each block is a static nested class, so Gson can build it without an outer instance.
 * Because the class extends RequestModel, the device fields set by init go out in the same JSON
 * object.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class DprFeedbackCreateRequestModel extends RequestModel {

    @SerializedName("text")
    public String text;

    @SerializedName("app_rating")
    public RatingDetails app_rating;

    public static class RatingDetails {

        /**
         * Primitive int, so an unset rating is sent as 0 rather than left out.
         */
        @SerializedName("rating")
        public int rating;
    }

    @SerializedName("passenger")
    public PassengerDetails passenger;

    public static class PassengerDetails {

        @SerializedName("avatar")
        public String avatar;

        @SerializedName("name")
        public String name;

        @SerializedName("phone")
        public String phone;
    }

    @SerializedName("driver")
    public DriverDetails driver;

    public static class DriverDetails {

        @SerializedName("driver_no")
        public String driver_no;

        @SerializedName("name")
        public String name;

        @SerializedName("phone")
        public String phone;

        @SerializedName("plate")
        public String plate;
    }

    @SerializedName("trip")
    public TripDetails trip;

    public static class TripDetails {

        @SerializedName("id")
        public String id;

        /**
         * The wrapper fields in TripDetails stay null when unset, and Gson with default settings
         * omits null fields from its output.
         */
        @SerializedName("call_no")
        public Long call_no;

        @SerializedName("from")
        public String from;

        @SerializedName("to")
        public String to;

        @SerializedName("departure_at")
        public DateTime departure_at;

        @SerializedName("price")
        public Double price;

        @SerializedName("estimate_price")
        public Double estimate_price;

        @SerializedName("paid")
        public Double paid;

        @SerializedName("rate")
        public Double rate;

        @SerializedName("received_at")
        public DateTime received_at;

        @SerializedName("status")
        public Integer status;

        @SerializedName("comments")
        public String comments;
    }
}
