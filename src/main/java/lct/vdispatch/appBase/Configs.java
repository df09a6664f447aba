package lct.vdispatch.appBase;

/**
 * Application configurations
 */
public class Configs {
    /**
     * Application version
     */
    public static final int APP_VERSION = 30;

    /**
     * Interval in milliseconds for driver location updates
     */
    public static final long LOCATION_DURATION = 10000; //10.0 seconds

    /***
     * Minimum movement in meters for a location to be taken as a new one
     */
    public static final int LOCATION_MOVEMENT_THRESHOLD_IN_M = 50; //50.0 meters

    /**
     * Miles per hour used to calculate distance and arrival time for new jobs
     */
    public static final double MILES_PER_HOUR = 10.0;

    /**
     * Url of the center server
     */
    public static final String URL_CENTER = "http://dispatch-center.example:4820/";

    /**
     * Null until assigned at runtime.
     */
    public static String URL_COMPANY;

    public static String URL_COMPANY_SIGNAL;

    /**
     * Signal client version
     */
    public static final int SR_CLIENT_VERSION = 47;

    /**
     * Package name of the application, or null if it can't be read
     */
    public static String getPackageBundle(){
        // Before App.onCreate runs, getAppContext returns null, so the call throws and null is
        // returned.
        try {
            return App.getAppContext().getPackageName();
        }catch (Throwable e){
            e.printStackTrace();
        }
        return null;
    }
}
