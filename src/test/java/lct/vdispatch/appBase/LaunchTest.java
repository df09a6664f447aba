package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lct.vdispatch.appBase.ui.activities.loginCompany.LoginCompanyActivity;
import lct.vdispatch.appBase.ui.activities.splash.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void freshInstallRoutesToCompanyLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginCompanyActivity.class.getName(), next.getComponent().getClassName());
    }
}
