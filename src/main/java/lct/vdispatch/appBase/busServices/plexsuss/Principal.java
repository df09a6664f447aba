/*
 * Holds the identity values that the factory's interceptor sends as headers. They are built from
 * the device and, when given, from the stored driver details.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.content.Context;

import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.utils.DeviceUtils;
import lct.vdispatch.appBase.utils.Encryptor;

public class Principal {
  public String driver_no;
  public String driver_tlc;
  public String client_id;
  public String company_token;
  public String center_token;
  public String company_session_id;
  public String device_id;
  public String install_id;

  public static Principal create(
      Context context,
      DriverDetails driverDetails) {
    Principal principal = new Principal();
    principal.device_id = DeviceUtils.getDeviceID(context);
    principal.install_id = DeviceUtils.getInstallID(context);
    // Without driver details only the device and install ids are set. Every driver field stays
    // null and so sends no header.
    if (driverDetails == null) {
      return principal;
    }
    principal.driver_no = driverDetails.getUnitNumber();
    principal.driver_tlc = driverDetails.getTlc();
    // The tokens are kept encrypted in DriverDetails and are decrypted here, so the principal
    // holds them in plain form.
    principal.company_token = Encryptor.decrypt(driverDetails.getCompanyToken());
    principal.center_token = Encryptor.decrypt(driverDetails.getCenterToken());
    principal.company_session_id = driverDetails.getCompanySessionId();
    return principal;
  }
}
