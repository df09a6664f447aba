/*
 * Turns a stored signature file name or file-data id into a download URL under
 * Configs.URL_COMPANY. A value already starting with http is returned unchanged, and null or empty
 * input gives null.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.text.TextUtils;

import lct.vdispatch.appBase.Configs;

public class PlexussUtils {
  public static String getSignatureUrl(String fileName) {
    if (!TextUtils.isEmpty(fileName)) {
      if (!fileName.startsWith("http")) {
        fileName = Configs.URL_COMPANY + "/api/v2/drv/images/signature?fileName=" + fileName;
      }
    }
    else {
      fileName = null;
    }
    return fileName;
  }

  public static String getFileDataUrl(String id) {
    if (!TextUtils.isEmpty(id)) {
      if (!id.startsWith("http")) {
        id = Configs.URL_COMPANY + "/api/v2/drv/fileData?id=" + id;
      }
    }
    else {
      id = null;
    }
    return id;
  }
}
