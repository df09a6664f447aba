/*
 * Shows the company-code entry screen and starts the company login. A trimmed, non-empty code is
 * handed to LoginCompanyDialogFragment, which does the actual login. On every resume, if
 * UserService reports a company already logged in, the user login screen is opened; otherwise the
 * current session is closed. Pressing back finishes all activities, not just this one.
 */
package lct.vdispatch.appBase.ui.activities.loginCompany;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.AppSessionManager;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.ui.activities.login.LoginActivity;
import lct.vdispatch.appBase.ui.core.BaseActivity;

public class LoginCompanyActivity extends BaseActivity {

    private EditText mEtCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The secure flag is set before the content view, so the window's contents are kept out of
        // screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.login_company_activity);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        mEtCode = findViewById(R.id.etCode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //if company already logged in, then try recover:
        UserService userService = UserService.getInstance(this);
        if (userService.isCompanyLoggedIn()) {
            // This activity is not finished here, so it stays in the back stack under
            // LoginActivity.
            startActivity(new Intent(LoginCompanyActivity.this, LoginActivity.class));
        } else {
            AppSessionManager.closeCurrentSession();
        }
    }

    public void btnSignIn_Clicked(View view) {
        // Trimming turns whitespace-only input into an empty string, so that input is ignored and
        // no dialog opens.
        String companyCode = mEtCode.getText().toString().trim();
        if (TextUtils.isEmpty(companyCode)) {
            return;
        }

        LoginCompanyDialogFragment.create(companyCode).show(getSupportFragmentManager(), "login-dialog");
    }

    @Override
    public void onBackPressed() {
        App.finishAllActivities(this);
    }
}
