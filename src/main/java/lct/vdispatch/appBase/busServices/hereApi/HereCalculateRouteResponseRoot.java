/*
 * Gson-mapped shape of a route reply: response holds an array of routes, each carrying a summary
 * with distance plus base, travel and traffic times.
 */
package lct.vdispatch.appBase.busServices.hereApi;

public class HereCalculateRouteResponseRoot {

    public static class ResponseObject {
        public RouteObject[] route;
    }

    public static class RouteObject {
        public SummaryObject summary;
    }

    public static class SummaryObject {
        public double distance;
        public double baseTime;
        public double travelTime;
        public double trafficTime;
    }

    public ResponseObject response;
}
