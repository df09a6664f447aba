/*
 * String keys naming three tabs: realtime, scheduled and assigned.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

public class InitialTabs {
    public static final String REALTIME = "REALTIME";
    public static final String SCHEDULED = "SCHEDULED";
    public static final String ASSIGNED = "ASSIGNED";
}
