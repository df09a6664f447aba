package lct.vdispatch.appBase.utils;

import android.text.TextUtils;

public class GeoMath {
    // Unit: mile
    public static double distanceInMiles(double lat1, double lon1, double lat2, double lon2) {
        return distance(lat1, lon1, lat2, lon2, "M");
    }

    // Unit: km
    public static double distanceInKm(double lat1, double lon1, double lat2, double lon2) {
        return distance(lat1, lon1, lat2, lon2, "K");
    }

    // In kilometers ("K"), nautical miles ("N") or miles (any other unit)
    public static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can put the same point just above 1, where acos has no value.
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;
        if (TextUtils.equals(unit, "K")) {
            dist = dist * 1.609344;
        }
        else if (TextUtils.equals(unit, "N")) {
            dist = dist * 0.8684;
        }
        return dist;
    }

    public static Double meter2mile(Double meter) {
        if (meter == null) return null;
        return meter/1609.344;
    }

    public static Double mile2Meter(Double mile) {
        if (mile == null) return null;
        return mile*1609.344;
    }

    /*::	This function converts decimal degrees to radians			 :*/
    private static double deg2rad(double degree) {
        return (degree * Math.PI / 180.0);
    }

    /*::	This function converts radians to decimal degrees			 :*/
    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
}
