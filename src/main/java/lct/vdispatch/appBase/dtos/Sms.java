/*
 * Stores a command message as a Realm record keyed by its int SysId. Gson maps the JSON names
 * SysId, Cmd and Message onto the fields. toString returns only the message.
 */
package lct.vdispatch.appBase.dtos;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Sms extends RealmObject {
	
	@PrimaryKey
	@SerializedName("SysId")
	private int sysId;
	
	@SerializedName("Cmd")
	private String cmd;
	
	@SerializedName("Message")
	private String message;

	public Sms() {		
	}	
	
	public int getSysId() {
		return sysId;
	}
	public void setSysId(int sysId) {
		this.sysId = sysId;
	}
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Copies the three fields through the getters into a new standalone Sms that is not tied to
	 * the Realm holding the original.
	 */
	public Sms cloneSms()
	{
		Sms sms = new Sms();
		sms.setSysId(getSysId());
		sms.setCmd(getCmd());
		sms.setMessage(getMessage());
		
		return sms;
	}

    @Override
    public String toString() {
        return getMessage();
    }
}
