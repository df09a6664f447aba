/*
 * Envelope for one dispatch message: an id, a String type code, times, and nested payloads that
 * stay null when their key is absent.
 */
package lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class MessageObject {
	
	@SerializedName("id")
	public String Id;
	
	@SerializedName("type")
	public String Type;
	
	/**
	 * Primitive int, so a message without a version key reads as 0.
	 */
	@SerializedName("version")
	public int Version;
	
	@SerializedName("sent_at")
	public DateTime SentAt;
	
	@SerializedName("expired_at")
	public DateTime ExpiredAt;
	
	@SerializedName("alert")
	public AlertObject Alert;
	
	@SerializedName("to_mobile")
	public MobileObject Mobile;

	@SerializedName("center_info")
	public TaxiCenterInfoObject CenterInfo;

	@SerializedName("job")
	public JobObject Job;

	@SerializedName("mph")
	public Double MilesPerHour;

	@SerializedName("drcd")
	public Boolean DisableRecalculateDistance;

    /**
     * Gson key matching is case-sensitive, so only the upper-case RTO fills this field.
     */
    @SerializedName("RTO")
    public RefreshTokenObject RefreshTokenInfo;
}
