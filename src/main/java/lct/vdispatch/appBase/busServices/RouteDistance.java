/*
 * Holds one route result: travel time in milliseconds, distance in meters, the tag of the source
 * that produced it, and an optional error. The "Math" tag, and a null tag, mark results that
 * RouteDistanceCacheHelper will not cache.
 */
package lct.vdispatch.appBase.busServices;

import android.text.TextUtils;

public class RouteDistance {
    private static final String BY_MATH = "Math";

    private double milliSeconds;
    private double meters;
    private String by;
    private Throwable error;

    public RouteDistance(String by) {
        this.by = by;
    }

    public static RouteDistance createMath() {
        return new RouteDistance(BY_MATH);
    }

    public double getMilliSeconds() {
        return milliSeconds;
    }

    public void setMilliSeconds(double milliSeconds) {
        this.milliSeconds = milliSeconds;
    }

    public double getMeters() {
        return meters;
    }

    public void setMeters(double meters) {
        this.meters = meters;
    }

    public boolean isMath() {
        return isByMaybeMath(by);
    }

    /**
     * Null counts as Math, so a RouteDistance built with a null tag is also kept out of the cache.
     */
    public static boolean isByMaybeMath(String by) {
        return by == null || TextUtils.equals(by, BY_MATH);
    }

    public String getBy() {
        return by;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "RouteDistance{" +
                "milliSeconds=" + milliSeconds +
                ", meters=" + meters +
                ", by='" + by + '\'' +
                ", error=" + error +
                '}';
    }
}
