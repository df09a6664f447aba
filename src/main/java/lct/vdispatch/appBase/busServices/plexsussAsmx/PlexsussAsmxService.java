/*
 * Asynchronous contract for checking a company password, completing a Bolts Task with a
 * CompanyLoginResult.
 */
package lct.vdispatch.appBase.busServices.plexsussAsmx;

import bolts.Task;

import lct.vdispatch.appBase.busServices.plexsussAsmx.models.CompanyLoginResult;

public interface PlexsussAsmxService {

    Task<CompanyLoginResult> companyLogin(String companyPassword);
}
