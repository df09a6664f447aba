package lct.vdispatch.appBase.busServices;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import lct.vdispatch.appBase.CompanyConfigs;
import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.busServices.plexsussAsmx.models.CompanyLoginResult;
import lct.vdispatch.appBase.utils.Encryptor;

/**
 * Holds the company service URLs, stores them encrypted in shared preferences and mirrors them
 * into Configs.
 */
public class UserService {
    private static final String URL_COMPANY = "C0";
    private static final String URL_COMPANY_SIGNAL = "C1";

    //region singleton
    private static UserService sInstance;

    /**
     * Only the application context is kept, so the singleton holds no activity.
     */
    public static UserService getInstance(Context context) {
        if (sInstance == null)
            sInstance = new UserService(context.getApplicationContext());
        return sInstance;
    }
    //endregion

    private final SharedPreferences mPreferences;
    private String mUrlCompany;
    private String mUrlCompanySignalR;

    private UserService(Context context) {
        mPreferences = context.getSharedPreferences("A4FD7F3E-CE0C-40C2-A089-AC7B065B3DA2", Context.MODE_PRIVATE);
        // Builds with a fixed company ignore stored values entirely.
        if (CompanyConfigs.HAS_FIXED_COMPANY()) {
            mUrlCompany = CompanyConfigs.FIXED_URL_COMPANY;
            mUrlCompanySignalR = CompanyConfigs.FIXED_URL_COMPANY_SIGNAL;
            Configs.URL_COMPANY = mUrlCompany;
            Configs.URL_COMPANY_SIGNAL = mUrlCompanySignalR;
        } else {
            try {
                String ec0 = mPreferences.getString(URL_COMPANY, null);
                String ec1 = mPreferences.getString(URL_COMPANY_SIGNAL, null);

                String ucomp = Encryptor.decrypt(ec0);
                String ucomp_sr = Encryptor.decrypt(ec1);

                // Both URLs must decrypt to non-empty text. Otherwise they stay null and
                // isCompanyLoggedIn returns false, and the same holds when decryption throws.
                if (!TextUtils.isEmpty(ucomp) && !TextUtils.isEmpty(ucomp_sr)) {
                    mUrlCompany = ucomp;
                    mUrlCompanySignalR = ucomp_sr;
                    Configs.URL_COMPANY = ucomp;
                    Configs.URL_COMPANY_SIGNAL = mUrlCompanySignalR;
                }
            } catch (Throwable e) {

            }
        }
    }

    /**
     * A null or incomplete result clears both URLs in preferences, memory and Configs. commit()
     * writes synchronously.
     */
    public void saveLoginCompany(CompanyLoginResult loginResult) {
        String c0 = null;
        String c1 = null;
        if (loginResult != null && !TextUtils.isEmpty(loginResult.getUrlCompany()) && !TextUtils.isEmpty(loginResult.getUrlCompanySignalR())) {
            c0 = loginResult.getUrlCompany();
            c1 = loginResult.getUrlCompanySignalR();
        }
        mPreferences.edit()
                .putString(URL_COMPANY, Encryptor.encrypt(c0))
                .putString(URL_COMPANY_SIGNAL, Encryptor.encrypt(c1))
                .commit();
        mUrlCompany = c0;
        mUrlCompanySignalR = c1;
        Configs.URL_COMPANY = c0;
        Configs.URL_COMPANY_SIGNAL = c1;
    }

    /**
     * Builds with a fixed company always count as logged in.
     */
    public boolean isCompanyLoggedIn() {
        if (CompanyConfigs.HAS_FIXED_COMPANY())
            return true;

        if (TextUtils.isEmpty(mUrlCompany) || TextUtils.isEmpty(mUrlCompanySignalR))
            return false;
        return true;
    }
}
