/*
 * Login result holding the access token and driver profile strings. None has a SerializedName, so
 * each key is its field name.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class DrvProfileLoginResponseModel extends ResponseModel {

    public String access_token;

    public String driver_no;

    public String tlc;

    public String name;

    public String phone;

    public String base_lic;

    public String avatar;

    public String signature;

    public String company_format;

    public String rs_code;
}
