/*
 * Turns the pipe-delimited company login reply into a success flag plus two endpoint URLs. Only
 * parse sets success to true, so a default instance means a failed login.
 */
package lct.vdispatch.appBase.busServices.plexsussAsmx.models;

import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

public class CompanyLoginResult {
    private boolean isSuccess;

    private String urlCompany;
    private String urlCompanySignalR;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public String getUrlCompany() {
        return urlCompany;
    }

    public void setUrlCompany(String urlCompany) {
        this.urlCompany = urlCompany;
    }

    public String getUrlCompanySignalR() {
        return urlCompanySignalR;
    }

    public void setUrlCompanySignalR(String urlCompanySignalR) {
        this.urlCompanySignalR = urlCompanySignalR;
    }

    public static CompanyLoginResult parse(String jsString) {
        final CompanyLoginResult result = new CompanyLoginResult();

        if (TextUtils.isEmpty(jsString)){
            return result;
        }

        String[] splits = StringUtils.split(jsString, '|');

        if (!StringUtils.equalsIgnoreCase(splits[0], "true")){
            return result;
        }

        String lanAddress = splits[3];

        result.setSuccess(true);
        result.setUrlCompany(splits[5]);
        result.setUrlCompanySignalR("http://" + lanAddress + ":" + splits[4]);
        return result;
    }

}
