/*
 * Holds the company's two service URLs, whose presence decides whether a company counts as signed
 * in. The values come either from fixed company settings or from encrypted shared preferences read
 * at construction. Every change is copied into the static Configs fields that other code reads.
 * saveLoginCompany always writes both URLs together, and isCompanyLoggedIn needs both.
 */
package lct.vdispatch.appBase.busServices;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import lct.vdispatch.appBase.CompanyConfigs;
import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.busServices.plexsussAsmx.models.CompanyLoginResult;
import lct.vdispatch.appBase.utils.Encryptor;

public class UserService {
    private static final String URL_COMPANY = "C0";
    private static final String URL_COMPANY_SIGNAL = "C1";

    //region singleton
    private static UserService sInstance;

    /**
     * Keeps only the application context, so the singleton never holds on to an activity.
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
        // With a fixed company the stored preferences are not read at all.
        if (CompanyConfigs.hasFixedCompany()) {
            mUrlCompany = CompanyConfigs.FIXED_URL_COMPANY;
            mUrlCompanySignalR = CompanyConfigs.FIXED_URL_COMPANY_SIGNAL;
            Configs.URL_COMPANY = mUrlCompany;
            Configs.URL_COMPANY_SIGNAL = mUrlCompanySignalR;
        } else {
            try {
                String encryptedUrlCompany = mPreferences.getString(URL_COMPANY, null);
                String encryptedUrlCompanySignalR = mPreferences.getString(URL_COMPANY_SIGNAL, null);

                String urlCompany = Encryptor.decrypt(encryptedUrlCompany);
                String urlCompanySignalR = Encryptor.decrypt(encryptedUrlCompanySignalR);

                // Both URLs must be non-empty; if either is missing or decryption throws, the
                // fields stay null and the company counts as logged out.
                if (!TextUtils.isEmpty(urlCompany) && !TextUtils.isEmpty(urlCompanySignalR)) {
                    mUrlCompany = urlCompany;
                    mUrlCompanySignalR = urlCompanySignalR;
                    Configs.URL_COMPANY = urlCompany;
                    Configs.URL_COMPANY_SIGNAL = mUrlCompanySignalR;
                }
            } catch (Throwable e) {

            }
        }
    }

    public void saveLoginCompany(CompanyLoginResult loginResult) {
        String urlCompany = null;
        String urlCompanySignalR = null;
        // If either URL is empty, both are saved as null, which makes isCompanyLoggedIn return
        // false afterwards.
        if (loginResult != null && !TextUtils.isEmpty(loginResult.getUrlCompany()) && !TextUtils.isEmpty(loginResult.getUrlCompanySignalR())) {
            urlCompany = loginResult.getUrlCompany();
            urlCompanySignalR = loginResult.getUrlCompanySignalR();
        }
        // commit writes synchronously, so the values are stored before the fields and Configs are
        // updated.
        mPreferences.edit()
                .putString(URL_COMPANY, Encryptor.encrypt(urlCompany))
                .putString(URL_COMPANY_SIGNAL, Encryptor.encrypt(urlCompanySignalR))
                .commit();
        mUrlCompany = urlCompany;
        mUrlCompanySignalR = urlCompanySignalR;
        Configs.URL_COMPANY = urlCompany;
        Configs.URL_COMPANY_SIGNAL = urlCompanySignalR;
    }

    public boolean isCompanyLoggedIn() {
        // A fixed company always counts as logged in, even after saveLoginCompany has cleared the
        // URLs.
        if (CompanyConfigs.hasFixedCompany())
            return true;

        if (TextUtils.isEmpty(mUrlCompany) || TextUtils.isEmpty(mUrlCompanySignalR))
            return false;
        return true;
    }
}
