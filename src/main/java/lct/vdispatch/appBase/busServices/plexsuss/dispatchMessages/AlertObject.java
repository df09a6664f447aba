/*
 * Gson-mapped alert payload of a dispatch message, with each field tied to a short JSON key; the
 * Boolean wrappers stay null when their key is absent.
 */
package lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages;

import com.google.gson.annotations.SerializedName;

public class AlertObject {
	
	@SerializedName("message")
	public String Message;
	
	@SerializedName("te")
	public String Title;
	
	@SerializedName("d_ad")
	public Boolean DiableAlertDialog;
	
	@SerializedName("s_pn")
	public Boolean ShowPushNotification;
	
	@SerializedName("snd")
	public String Sound;
	
	@SerializedName("guid")
	public String Guid;
}
