/*
 * Plain holder for one sign-up: trimmed form text, parsed expiry dates and local document files,
 * filled by SignUpActivity before the dialog step. The remote path fields are not set there.
 */
package lct.vdispatch.appBase.ui.activities.signUp;

import java.io.File;
import java.util.Date;

public class SignUpData {
    public String firstName, lastName;
    public String homePhone, cellPhone;
    public String address, city, state, zip;
    public String carMake, carModel, carColor, carYear, carPlate, carVIN;
    public Date regExpDate;
    public String insCompany, poliza;
    public Date insExpDate;

    public File tlcLicFile;
    public File insuranceFile;
    public File stateLicFile;
    public File registrationFile;


    public String tlcLicRemoteFilePath;
    public String insuranceRemoteFilePath;
    public String stateLicRemoteFilePath;
    public String registrationRemoteFilePath;
}
