/*
 * driverNo has package access only and no SerializedName annotation.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvNearCarsRequestModel {

    String driverNo;
}
