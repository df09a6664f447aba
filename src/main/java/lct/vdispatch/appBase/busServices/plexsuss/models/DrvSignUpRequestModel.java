/*
 * Sign-up form sent as one object, with keys taken from field names. It does not extend
 * RequestModel, so no device fields are added. insExpDate and regExpDate are java.util.Date
 * values, written in the date format the Gson instance is set to use.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import java.util.Date;

public class DrvSignUpRequestModel {
    public String firstName;
    public String lastName;
    public String address;
    public String city;
    public String state;
    public String zip;
    public String cellPhone;
    public String homePhone;
    public String tlcLicImagePath;
    public String registrationImagePath;
    public String carMake;
    public String carModel;
    public String carYear;
    public String carColor;
    public String carVIN;
    public String carPlate;
    public String insCompany;
    public String poliza;
    public Date insExpDate;
    public String insuranceimagePath;
    public String stateLicImagePath;
    public Date regExpDate;

}
