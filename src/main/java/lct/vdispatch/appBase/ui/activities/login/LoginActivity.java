/*
 * The sign-in screen. Every resume checks whether the stored current driver is still the signed-in
 * one and, if so, skips ahead to MasterActivity. Otherwise the sign-in code goes to
 * LoginDialogFragment, which calls openMasterScreen back on success.
 */
package lct.vdispatch.appBase.ui.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import io.realm.Realm;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.CompanyConfigs;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.AppSessionManager;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.busServices.DataHelper;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.ui.activities.signUp.SignUpActivity;
import lct.vdispatch.appBase.ui.core.BaseActivity;

/**
 * The driver signs in with the code the company gave. A driver who is already signed in goes on
 * to MasterActivity; otherwise the session left by a logout is closed here.
 */
public class LoginActivity extends BaseActivity {

    private EditText mEtCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and out of the recent-apps thumbnail
        // while the code is typed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.login_activity);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        mEtCode = findViewById(R.id.etCode);
        findViewById(R.id.btnSignUp).setVisibility(CompanyConfigs.ALLOW_SIGN_UP ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null Realm is handled like a driver who is not signed in, so the session is closed
        // rather than the check being skipped.
        Realm realm = getRealmForView();
        if (realm != null && App.isCurrentDriver(DataHelper.tryGetDriver(realm, AppSettings.getInstance().getCurrentDriverId()))) {
            openMasterScreen();
        } else {
            // The check runs on every resume, not only once, so a logout made elsewhere is cleaned
            // up whenever this screen comes back.
            AppSessionManager.closeCurrentSession();
        }
    }

    /**
     * Package-private so that LoginDialogFragment can call it. finish removes the sign-in screen,
     * so Back from MasterActivity cannot return here.
     */
    void openMasterScreen() {
        startActivity(new Intent(this, MasterActivity.class));
        finish();
    }

    public void btnSignIn_Clicked(View view) {
        // Surrounding spaces are trimmed first, so a code made only of spaces counts as empty and
        // does nothing.
        String code = mEtCode.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            return;
        }

        LoginDialogFragment.create(code).show(getSupportFragmentManager(), "login-dialog");
    }

    public void btnSignUp_Clicked(View view) {
        startActivity(new Intent(this, SignUpActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Back leaves the whole app instead of returning to a screen that needs a signed-in
        // driver.
        App.finishAllActivities(this);
    }
}
