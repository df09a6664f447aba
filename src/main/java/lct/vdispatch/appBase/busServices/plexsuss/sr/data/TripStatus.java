/*
 * Integer trip status codes from 0 to 13, with two static checks that group them. The codes are
 * plain ints rather than an enum, so any int can be passed; unknown values fall into the default
 * branch and return false.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class TripStatus {

    /**
     * True exactly for codes 4 through 10. For example, isAssigned(3) is false and isAssigned(10)
     * is true, and the cancelled codes 11 and 12 are excluded.
     */
    public static boolean isAssigned(int status) {
        switch (status) {
            case TripStatus.Assigned:
            case TripStatus.At_Passenger_location:
            case TripStatus.Not_Found_Passenger:
            case TripStatus.Pickup_Passenger:
            case TripStatus.Completed_By_Driver:
            case TripStatus.Completed_By_Passenger:
            case TripStatus.Completed:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for 11 and 12. Dispatch_Stopped (13) counts as neither cancelled nor assigned, and
     * the same holds for codes 0 to 3.
     */
    public static boolean isCancelled(int status) {
        switch (status) {
            case TripStatus.Cancelled_By_System:
            case TripStatus.Cancelled_By_Passenger:
                return true;
            default:
                return false;
        }
    }

    public static final int Unknown = 0;

    public static final int Scheduling = 1;
    public static final int Dispatching = 2;
    public static final int Assigning = 3;
    public static final int Assigned = 4;
    public static final int At_Passenger_location = 5;
    public static final int Not_Found_Passenger = 6;
    public static final int Pickup_Passenger = 7;
    public static final int Completed_By_Driver = 8;
    public static final int Completed_By_Passenger = 9;
    public static final int Completed = 10;
    public static final int Cancelled_By_System = 11;
    public static final int Cancelled_By_Passenger = 12;
    public static final int Dispatch_Stopped= 13;

}
