package lct.vdispatch.appBase;

import android.text.TextUtils;

public class CompanyConfigs {
    //True if the login screen offers sign-up
    public static final boolean ALLOW_SIGN_UP = false;

    //Fixed company url, for example: http://company.example:4820
    public static String FIXED_URL_COMPANY;

    //Fixed company signal url, for example: http://company.example:4009
    public static String FIXED_URL_COMPANY_SIGNAL;

    /**
     * Both fixed urls must be non-empty; a null or empty one means no fixed company.
     */
    public static boolean hasFixedCompany() {
        return !TextUtils.isEmpty(FIXED_URL_COMPANY) && !TextUtils.isEmpty(FIXED_URL_COMPANY_SIGNAL);
    }
}
