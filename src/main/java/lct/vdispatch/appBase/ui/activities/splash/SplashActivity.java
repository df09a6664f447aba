/*
 * Routes the user at startup to the main screen, the driver login or the company login, based on
 * stored driver data. onCreate only shows a full-screen splash layout. onResume does the routing
 * each time the activity resumes: it looks up the driver whose id is saved in AppSettings and
 * opens MasterActivity if App.isCurrentDriver accepts that record. Otherwise it opens
 * LoginActivity when a fixed company is configured, or LoginCompanyActivity when none is.
 */
package lct.vdispatch.appBase.ui.activities.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import io.realm.Realm;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.CompanyConfigs;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.activities.login.LoginActivity;
import lct.vdispatch.appBase.ui.activities.loginCompany.LoginCompanyActivity;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.ui.core.BaseActivity;

/**
 * Check logged in data. Launch Login or Master Activity
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws, so this
        // stays ahead of the layout call below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.splash_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Master / Login
        long driverId = AppSettings.getInstance().getCurrentDriverId();
        Realm dbRealmView = getRealmForView();

        // findFirst returns null when no stored driver matches the saved id, and that null is
        // passed straight to App.isCurrentDriver.
        DriverDetails currentDriver = dbRealmView
                .where(DriverDetails.class)
                .equalTo("id", driverId)
                .findFirst();
        // currentDriver is null when no stored driver has the saved id.
        if (App.isCurrentDriver(currentDriver)) {
            startActivity(new Intent(this, MasterActivity.class));
        } else {
            // With a fixed company the company-selection step is skipped and the driver goes
            // straight to login.
            if (CompanyConfigs.hasFixedCompany()) {
                startActivity(new Intent(this, LoginActivity.class));
            } else {
                startActivity(new Intent(this, LoginCompanyActivity.class));
            }
        }
    }
}
