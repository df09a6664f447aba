/*
 * Runs the company login for one code as a dialog and routes the outcome. create stores the code
 * before the dialog is shown. executeAsync calls the company login service, keeps the reply, and
 * on success saves it through UserService, continuing on the UI thread. onExecuteFinished then
 * either opens LoginActivity and finishes the host, shows an invalid-code message when a reply
 * came back without success, or falls back to the base handling when there was no reply.
 */
package lct.vdispatch.appBase.ui.activities.loginCompany;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsussAsmx.PlexsussAsmxServiceImpl;
import lct.vdispatch.appBase.busServices.plexsussAsmx.models.CompanyLoginResult;
import lct.vdispatch.appBase.ui.activities.login.LoginActivity;
import lct.vdispatch.appBase.ui.core.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;

public class LoginCompanyDialogFragment extends BaseAsyncDialogFragment {

    //region Factory
    public static LoginCompanyDialogFragment create(String code) {
        LoginCompanyDialogFragment dlg = new LoginCompanyDialogFragment();
        // The code lives only in a field, not in the fragment arguments. A fragment rebuilt by the
        // framework through the no-argument constructor has it null, and executeAsync then returns
        // a cancelled task.
        dlg.mCode = code;
        return dlg;
    }
    //endregion

    //region Fields
    private String mCode;
    /**
     * Stays null until the service returns a non-null reply. onExecuteFinished uses this to tell
     * "no reply" apart from "code rejected".
     */
    private CompanyLoginResult mLoginResult;
    //endregion

    //region UI
    @Override
    protected void buildDialog(MaterialDialog.Builder dlgBuilder, Bundle savedInstanceState) {
        super.buildDialog(dlgBuilder, savedInstanceState);
        dlgBuilder.title(getString(R.string.dlg_login_company_title));
    }
    //endregion

    //region Background
    @Override
    protected Task<Boolean> executeAsync() {
        if (mCode == null) {
            return Task.cancelled();
        }
        final PlexsussAsmxServiceImpl plexsussAsmxService = new PlexsussAsmxServiceImpl();
        return plexsussAsmxService.companyLogin(mCode).continueWith(new Continuation<CompanyLoginResult, Boolean>() {
            @Override
            public Boolean then(Task<CompanyLoginResult> task) throws Exception {
                // If the service task faulted or was cancelled, getResult returns null, so this
                // yields false and leaves mLoginResult null.
                CompanyLoginResult data = task.getResult();
                if (data == null) {
                    return false;
                }

                mLoginResult = data;
                if (data.isSuccess()) {
                    UserService userService = UserService.getInstance(App.getAppContext());
                    // The reply is persisted only when isSuccess is true. A rejected reply is kept
                    // in mLoginResult but never saved.
                    userService.saveLoginCompany(data);

                    return true;
                }

                return false;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }
    //endregion

    //region Lifecycle
    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        Activity activity = getActivity();
        // BoolUtils.isTrue is used because the task result can be null, for example when the task
        // was cancelled.
        if (BoolUtils.isTrue(task.getResult())) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
        } else if (mLoginResult != null) {
            setMessageAndDismiss(getString(R.string.dlg_login_company_invalid_code));
        } else {
            super.onExecuteFinished(task);
        }
    }
    //endregion
}
