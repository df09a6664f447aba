/*
 * Integer constants: 1 to 4 for vehicle kinds, and a separate block from 100 for the other options
 * listed.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

public class CarTypes {
    // car types
    public static final int HONDA = 0x01;
    public static final int MINI_VAN = 0x02;
    public static final int SUV = 0x03;
    public static final int LINCOLN = 0x04;

    public static final int VOUCHER_ACCOUNT = 100;
    public static final int CREDIT_CARD = 101;
    public static final int CHILD_SET = 102;
    public static final int PET = 103;
}
