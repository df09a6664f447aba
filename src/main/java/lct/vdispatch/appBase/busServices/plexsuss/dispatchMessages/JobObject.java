/*
 * Describes one job as it arrives in a dispatch message, with SerializedName mapping each public
 * field to its JSON key. Wrapper types (Boolean, Double, Long, Integer) let an absent key stay
 * null rather than 0 or false. The Realm-Ignore fields at the end hold app-side recalculation
 * state, and getUniqueId builds one identifier string from the id fields.
 */
package lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.realm.annotations.Ignore;

import org.joda.time.DateTime;

public class JobObject {
	
	@SerializedName("is_vns")
	public Boolean is_vns;

    @SerializedName("subsystem_id")
	public String SudSystemId;

    @SerializedName("id_on_center")
	public String Id_On_Center;

    @SerializedName("id")
	public String Id_On_Company;
	
	@SerializedName("no")
	public Long No;
	
	@SerializedName("p_n")
	public String Pass_Name;
	
	@SerializedName("p_a")
	public String Pass_Avatar;
	
	@SerializedName("short_desc")
	public String ShortDesc;
	
	@SerializedName("price")
	public Double Price;
	
	@SerializedName("pbd")
	public Double PriceByDriver;
	
	@SerializedName("from")
	public String FromAddress;
	
	@SerializedName("from_lat")
	public Double FromLat;
	
	@SerializedName("from_lon")
	public Double FromLon;
	
	@SerializedName("to")
	public String ToAddress;
	
	@SerializedName("to_lat")
	public Double ToLat;
	
	@SerializedName("to_lon")
	public Double ToLon;
	
	@SerializedName("departure_at")
	public DateTime DepartureAt;
	
	/**
	 * The keys cl-n and cl-s (and i-c below) contain a hyphen, which is legal in JSON but not in a
	 * Java name, so SerializedName is the only thing that matches these fields.
	 */
	@SerializedName("cl-n")
	public Long Color;
	
	@SerializedName("cl-s")
	public Long SelectedColor;

	@SerializedName("paid_amount")
	public Double PaidAmount;

	@SerializedName("p_v_s")
	public Boolean Pay_Via_System;
	
	@SerializedName("jt_ic")
	public String JobType_Icon;
	
	@SerializedName("jt_n")
	public String JobType_Name;
	
	@SerializedName("vt_n")
	public String VehicleType_Name;
	
	@SerializedName("acc_no")
	public String AccNo;
	
	@SerializedName("features")
	public String Features; 
	
	@SerializedName("min_t_p")
	public Double Minutes_to_Pickup;

    @SerializedName("c_e_t_e")
    public Boolean CanEndTripEarlier;

    @SerializedName("c_n_d")
    public Double CheckNearDropOffMin;

    @SerializedName("c_n_p")
    public Double CheckNearPickupMin;

	@SerializedName("a_t")
	public String AssignType;

	@SerializedName("t_r")
	public Boolean TrackingPaymentScreenRequired;

	@SerializedName("c_r")
	public Boolean CompleteScreenRequired;

	@SerializedName("phone")
	public String Phone;

	@SerializedName("car_type")
	public Integer CarType;

	@SerializedName("i")
	public String Info;

	@SerializedName("i-c")
	public Long InfoColor;

	@SerializedName("a_d_n")
	public String AssignedDriverNo;
	
	@SerializedName("comments")
	public String Comments;
	
	@SerializedName("ta_ts")
	public Integer TryAssignTimeoutSeconds;
	
	@SerializedName("ta_vt")
	public String TryAssignViewType;


    /**
     * Realm's Ignore keeps these fields out of Realm storage. It is not a Gson annotation, and
     * with no SerializedName any JSON mapping goes by the field name itself.
     */
    @Ignore
    public Double __app_recalculate_meters;

    @Ignore
    public Double __app_recalculate_minutes;

    @Ignore
    public String __app_recalculated_by;

    @Ignore
    public boolean __app_recalculating_distance;

    @Ignore
    public boolean __app_recalculated_by_math;

    /**
     * Returns Id_On_Company alone when Id_On_Center is null or empty. Otherwise it joins
     * SudSystemId and Id_On_Company with a pipe, so Id_On_Center's own value never appears.
     * Example: Id_On_Center "X", SudSystemId "7" and Id_On_Company "42" give "7|42", and with
     * Id_On_Center empty the result is "42".
     */
    public String getUniqueId() {
        if(TextUtils.isEmpty(Id_On_Center)) {
            return Id_On_Company;
        }
        else {
            // String.format writes a null SudSystemId as the text null, giving "null|42" instead
            // of throwing.
            return String.format("%s|%s", SudSystemId, Id_On_Company);
        }
    }
}
