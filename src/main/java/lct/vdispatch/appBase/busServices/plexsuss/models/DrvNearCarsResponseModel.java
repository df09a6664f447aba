/*
 * Nearby-cars list, one entry per driver number with a position. The primitive Lat and Lon read 0
 * when missing.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvNearCarsResponseModel {

    public NearCarDetails[] data;

    public class NearCarDetails {

        public String DriverNo;

        public double Lat;

        public double Lon;
    }
}
