/*
 * Status envelope of every cloud reply. isSuccess is null-safe and accepts only code 200, so a
 * null body counts as failure.
 */
package lct.vdispatch.appBase.busServices.plexsussCloud.models;

public class TCResponse {
    public static final int CODE_OK = 200;

    public int code;
    public String message;

    public static boolean isSuccess(TCResponse response) {
        return response != null && response.code == CODE_OK;
    }
}
