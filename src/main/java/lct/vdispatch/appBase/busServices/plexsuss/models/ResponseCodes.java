/*
 * Final class of int result codes. OK is 1 and FAILED is 999, the named errors run from 1000 to
 * 1004, and API_CODE is 2000.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public final class ResponseCodes {

    public static final int OK = 1;

    public static final int FAILED = 999;

    public static final int UNAUTHORIZED = 1000;

    public static final int INTERNAL_SERVER_ERROR = 1001;

    public static final int NOT_FOUND = 1002;

    public static final int INVALID_FIELDS = 1003;

    public static final int RATE_LIMIT = 1004;

    public static final int API_CODE = 2000;
}
