/*
 * One scheduled trip, used both in the list result and in the accept result. The two screen flags
 * are primitive and read false when absent. confirm_will_accept is a Boolean, so it can also be
 * null.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import org.joda.time.DateTime;

public class DrvScheduledTripResponse {

    public String id;

    public Long no;

    public DateTime departure_time;

    public boolean complete_screen_required;

    public boolean tracking_payments_screen_required;

    public String phone;

    public String from_address;

    public Double from_lat;

    public Double from_lon;

    public String to_address;

    public Double to_lat;

    public Double to_lon;

    public Integer allowGoMinutes;

    public Double price;

    public String notes;

    public Boolean confirm_will_accept;
}
