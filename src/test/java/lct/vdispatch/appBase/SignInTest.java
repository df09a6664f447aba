package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import lct.vdispatch.appBase.dtos.DriverDetails;

public class SignInTest extends AppTestBase {
    @Test
    public void driverCodeStoresTheDriverOpensMasterAndLogsIntoTheHub() {
        signIn();
        DriverDetails driver = driver();
        assertEquals(DRIVER_NO, driver.getUnitNumber());
        assertTrue(driver.isApp_SignedIn());
        assertEquals(DRIVER_NO, argsOfLast("Login").get(0).getAsJsonObject().get("DriverNo").getAsString());
    }
}
