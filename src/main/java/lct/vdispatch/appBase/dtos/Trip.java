/*
 * Holds one booking as a record stored by Realm: pickup and drop-off addresses with coordinates,
 * price and payment results, display colours and texts, the server status code, and a set of app_
 * fields that record when and where each step of the trip happened in the app. Nearly all members
 * are plain getter and setter pairs that read or write one private field. Only two methods derive
 * an answer. isCashPayment looks at the car type alone. canServerAssignToDrivers first checks the
 * app's close, cancel and negative-leave markers and then the status code, using TripStatus.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import lct.vdispatch.appBase.busServices.plexsuss.CarTypes;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.TripStatus;

public class Trip extends  RealmObject {

    /**
     * Backed by the primitive isSigned field, so a trip that was never signed reads as false,
     * never null.
     */
    public boolean isSigned() {
        return isSigned;
    }

    /**
     * Like every setter here, this writes straight to the field. On a trip already managed by
     * Realm, it must run inside a Realm write transaction.
     */
    public void setSigned(boolean signed) {
        isSigned = signed;
    }

    /**
     * Returns true for every car type except CarTypes.CREDIT_CARD. For example, a trip with no car
     * type gives true, a trip whose car type equals CarTypes.CREDIT_CARD gives false, and any
     * other stored number gives true. Payment fields such as paidViaSystem or paidByCC_Last4 play
     * no part in the answer.
     */
    public boolean isCashPayment()
    {
        // Read through the getter rather than the field, the same way canServerAssignToDrivers
        // reads its values.
        Integer carType = getCarType();
        // A missing car type counts as cash. The check comes first so that null never reaches the
        // comparison with CREDIT_CARD.
        if(carType==null)return true;
        // The credit card type is the only one that makes this return false.
        if(carType == CarTypes.CREDIT_CARD)return false;
        // Any car type other than the credit card one falls through to cash.
        return true;
    }

    /**
     * Answers through early returns, so their order decides the result. Any set app marker
     * (closed-all time, the cancelled flag, or negative-leave time) returns true before the status
     * is read. Next, three terminal statuses return true. Only after that does an assigned status
     * return false, and everything else returns true. For example, a trip whose status counts as
     * assigned but whose app_ClosedAllAt holds a time gives true. The same trip with no marker set
     * gives false.
     */
    public boolean canServerAssignToDrivers()
    {
        // Only the presence of a closed-all time matters here; its value is never compared with
        // anything.
        if(getApp_ClosedAllAt()!=null)return true;
        // A trip the app has flagged as cancelled is released whatever its server status says.
        if(isApp_Cancelled())return true;
        // A recorded negative-leave time releases the trip the same way a closed-all time does.
        if(getApp_NegativeLeaveAt()!=null)return true;
        // The status is a primitive int, so a trip whose status was never set is tested as 0. What
        // 0 means is left to the TripStatus constants.
        int currentStatus = getStatus();
        // no-show and cancelled trips can always be reassigned by the server
        if(currentStatus == TripStatus.Not_Found_Passenger ||
                currentStatus == TripStatus.Cancelled_By_System ||
                currentStatus == TripStatus.Cancelled_By_Passenger) {
            return true;
        }

        // Tested after the three explicit statuses. If TripStatus.isAssigned also counts any of
        // them as assigned, those trips still return true.
        if(TripStatus.isAssigned(currentStatus)){
            return false;
        }

        // Statuses that are neither terminal nor assigned can be handed out by the server.
        return true;
    }

    /**
     * The id is the Realm primary key, so it is what identifies this row when it is looked up or
     * updated.
     */
    public String getId() {
        return id;
    }

    /**
     * Give the id before the trip is first stored. Realm rejects a change to the primary key of an
     * object it already manages.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Field name and accessor names differ (isSigned versus setSigned). Realm uses the field name
     * as the stored column name.
     */
    private boolean isSigned;



    /**
     * Booking's unique ID.
     */
    @PrimaryKey
    private String id;

    /**
     * Booking's ID as defined by the company.
     */
    private String IdOnCompany;

    /**
     * Realm takes field names, capital letter included, as column names. Renaming this field or
     * IdOnCompany changes the stored schema and needs a Realm migration.
     */
    private String IdOnCenter;

    /**
     * Booking reference number.
     */
    private Long no;

    /**
     * Only its accessors read or write this value; no logic in this class uses it.
     */
    private String sudSystemId;

    /**
     * Address where the passenger needs to be pickup.
     */
    private String fromAddress;

    /**
     * LATITUDE of the Address where the passenger needs to be pickup.
     */
    private Double fromLat;

    /**
     * LONGITUDE of the Address where the passenger needs to be pickup.
     */
    private Double fromLon;

    /**
     * Address where the passenger needs to be dropOff.
     */
    private String toAddress;

    /**
     * LATITUDE of the Address where the passenger needs to be dropOff.
     */
    private Double toLat;

    /**
     * LONGITUDE of the Address where the passenger needs to be dropOff.
     */
    private Double toLon;

    /**
     * Short description of the booking.
     */
    private String shortDesc;

    /**
     * Booking's account number.
     */
    private String accNo;

    /**
     * Features/Extra(s) selected for booking.
     */
    private String features;

    /**
     * Addition caller/booking notes/instructions.
     */
    private String notes;

    /**
     * Departure Date/Time for the booking.
     */
    private Long departureAt;

    /**
     * Passenger's Phone number
     */
    private String phone;

    /**
     * Time remaining for the driver to arrive at the pickup location, in minutes.
     */
    private Double minutesToPickup;

    /**
     * MinutesToPickup Calculated by
     */
    private String app_MinutesToPickupCalculatedBy;

    /**
     * Whether the complete screen is required after the trip.
     */
    private Boolean isCompleteScreenRequired;

    /**
     * Whether the tracking and payment screen is required after the trip.
     */
    private Boolean isTrackingPaymentScreenRequired;

    /**
     * Whether the driver can end the trip earlier.
     */
    private Boolean canEndTripEarlier;

    /**
     * Price for booking.
     */
    private Double price;

    /**
     * Icon identifier for display related to the booking.
     */
    private String jobTypeIcon;

    /**
     * Job type name
     */
    private String jobTypeName;

    /**
     * Vehicle-Type ID of the vehicle that is required to fulfill the booking.
     */
    private Integer vehicleTypeId;

    /**
     * Vehicle-Type name the vehicle that is required to fulfill the booking.
     */
    private String vehicleTypeName;

    /**
     * Driver number assigned to the Trip (Booking).
     */
    private String assignedDriverNo;

    /**
     * The paid amount.
     */
    private double paidAmount;

    /**
     * Primitive like paidAmount, so a fee that was never set reads as 0.0 rather than null, unlike
     * the boxed price field.
     */
    private double paidFee;

    /**
     * Whether the trip is paid via the system.
     */
    private boolean paidViaSystem;

    /**
     * Last 4 numbers of the card amount is paid by.
     */
    private String paidByCC_Last4;

    /**
     * View type used when trying to assign the trip.
     */
    private String tryAssign_ViewType;

    /**
     * Seconds the assignment attempt is shown before it times out.
     */
    private Integer tryAssign_TimeoutSeconds;

    /**
     * Color to be used when displaying the booking.
     */
    private Long color;
    /**
     * Boxed like color, so it stays null until a value is given.
     */
    private Long selectedColor;

    /**
     * String to be display in the informational field.
     */
    private String infoText;

    /**
     * Color to be used for the display of the informational field.
     */
    private Long infoColor;

    /**
     * Current status of the booking.
     */
    private int status;

    /**
     * The only input to isCashPayment. Null and every value other than CarTypes.CREDIT_CARD are
     * treated as cash.
     */
    private Integer carType;

    /**
     * Rating of the service of the driver by the passenger.
     */
    private Double rateByPassenger;

    /**
     * Comment of the service of the driver by the passenger.
     */
    private String commentByPassenger;

    private String currencySymbol;

    /**
     * Realm stores this as a link to a separate DriverDetails object rather than copying the
     * driver's fields into the trip.
     */
    private DriverDetails app_Driver;

    /**
     * Setting this to true makes canServerAssignToDrivers return true before the status is
     * examined.
     */
    private boolean app_Cancelled;

    private String passengerName;

    private String passengerPhone;

    private String passengerAvatar;

    /**
     * The date/Time that trip Received from the system.
     */
    private Long app_ReceivedAt;

    /**
     * The latitude that trip Received from the system.
     */
    private Double app_ReceivedLat;

    /**
     * The longitude that trip Received from the system.
     */
    private Double app_ReceivedLon;

    /**
     * The date/Time the driver is at the pickup point.
     */
    private Long app_AtPickupAt;

    /**
     * The latitude where the driver is at the pickup point.
     */
    private Double app_AtPickupLat;

    /**
     * The longitude where the driver is at the pickup point.
     */
    private Double app_AtPickupLon;

    /**
     * The date/Time of the pickup.
     */
    private Long app_PickupAt;

    /**
     * The latitude of the pickup.
     */
    private Double app_PickupLat;

    /**
     * The longitude of the pickup.
     */
    private Double app_PickupLon;

    /**
     * The date/Time of the negative leave.
     */
    private Long app_NegativeLeaveAt;

    /**
     * The latitude of the negative leave.
     */
    private Double app_NegativeLeaveLat;

    /**
     * The longitude of the negative leave.
     */
    private Double app_NegativeLeaveLon;

    /**
     * Whether the app is currently trying to confirm the assignment.
     */
    private boolean app_TryingConfirmAssign;

    /**
     * Reason for the current attempt to confirm the assignment.
     */
    private String app_TryingConfirmAssignReason;

    /**
     * The date/Time the trip ended.
     */
    private Long app_EndTripAt;

    /**
     * Pairs with app_EndTripAt to record where the trip ended.
     */
    private Double app_EndTripLat;

    private Double app_EndTripLon;

    /**
     * Recorded apart from app_ClosedAllAt. Closing only the complete screen does not affect
     * canServerAssignToDrivers.
     */
    private Long app_ClosedCompleteScreenAt;

    private Double app_ClosedCompleteScreenLat;

    private Double app_ClosedCompleteScreenLon;

    /**
     * Unlike the other app_ close steps, this one stores a time but no latitude or longitude.
     */
    private Long app_ClosedTrackingPaymentsScreenAt;

    /**
     * A non-null value here makes canServerAssignToDrivers return true, whatever the status.
     */
    private Long app_ClosedAllAt;

    private Double app_ClosedAllLat;

    private Double app_ClosedAllLon;

    /**
     * Kept apart from price, so the value entered by the driver never overwrites the booking's own
     * price.
     */
    private Double app_PriceByDriver;

    private String app_CommentByDriver;

    private Double app_RateByDriver;

    private Double app_MilesToPickup;

    /**
     * Held alongside minutesToPickup as a separate column. Writing one leaves the other unchanged.
     */
    private Double app_MinutesToPickup;

    private Double app_MilesToDropOff;

    private Double app_MinutesToDropOff;

    /**
     * How app_MinutesToDropOff was calculated.
     */
    private String app_MinutesToDropOffCalculatedBy;

    private String app_NotifyKey;

    /**
     * Date/Time the trip was last active.
     */
    private Long app_LastActiveAt;

    /**
     * Value which decides the position of the trip in the sorted list.
     */
    private double app_displayPriority;

    /**
     * Date/Time the trip was deleted in the app.
     */
    private Long deletedAt;

    /**
     * Date/Time the more details of the trip were opened.
     */
    private Long app_openedMoreDetailsAt;

    private boolean isVns;

    /**
     * Boxed, so it reads null until a value is set.
     */
    private Double checkNearPickupMin;

    private Double checkNearDropOffMin;



    /**
     * Accessors keep the upper-case field name as it stands while following the usual get and set
     * casing.
     */
    public String getIdOnCompany() {
        return IdOnCompany;
    }

    public void setIdOnCompany(String idOnCompany) {
        IdOnCompany = idOnCompany;
    }

    public String getIdOnCenter() {
        return IdOnCenter;
    }

    public void setIdOnCenter(String idOnCenter) {
        IdOnCenter = idOnCenter;
    }


    public Long getNo() {
        return no;
    }

    public void setNo(Long no) {
        this.no = no;
    }

    public String getSudSystemId() {
        return sudSystemId;
    }

    public void setSudSystemId(String sudSystemId) {
        this.sudSystemId = sudSystemId;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public Double getFromLat() {
        return fromLat;
    }

    public void setFromLat(Double fromLat) {
        this.fromLat = fromLat;
    }

    public Double getFromLon() {
        return fromLon;
    }

    public void setFromLon(Double fromLon) {
        this.fromLon = fromLon;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public Double getToLat() {
        return toLat;
    }

    public void setToLat(Double toLat) {
        this.toLat = toLat;
    }

    public Double getToLon() {
        return toLon;
    }

    public void setToLon(Double toLon) {
        this.toLon = toLon;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Long getDepartureAt() {
        return departureAt;
    }

    public void setDepartureAt(Long departureAt) {
        this.departureAt = departureAt;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Double getMinutesToPickup() {
        return minutesToPickup;
    }

    public void setMinutesToPickup(Double minutesToPickup) {
        this.minutesToPickup = minutesToPickup;
    }

    public String getApp_MinutesToPickupCalculatedBy() {
        return app_MinutesToPickupCalculatedBy;
    }

    public void setApp_MinutesToPickupCalculatedBy(String app_MinutesToPickupCalculatedBy) {
        this.app_MinutesToPickupCalculatedBy = app_MinutesToPickupCalculatedBy;
    }

    /**
     * Returns a boxed Boolean that may be null. Assigning it straight to a primitive boolean
     * throws NullPointerException when no value was stored.
     */
    public Boolean getCompleteScreenRequired() {
        return isCompleteScreenRequired;
    }

    public void setCompleteScreenRequired(Boolean completeScreenRequired) {
        isCompleteScreenRequired = completeScreenRequired;
    }

    /**
     * Same rule as getCompleteScreenRequired: null is possible and needs a check before unboxing.
     */
    public Boolean getTrackingPaymentScreenRequired() {
        return isTrackingPaymentScreenRequired;
    }

    public void setTrackingPaymentScreenRequired(Boolean trackingPaymentScreenRequired) {
        isTrackingPaymentScreenRequired = trackingPaymentScreenRequired;
    }

    /**
     * Boxed as well, so callers must handle null before treating it as true or false.
     */
    public Boolean getCanEndTripEarlier() {
        return canEndTripEarlier;
    }

    public void setCanEndTripEarlier(Boolean canEndTripEarlier) {
        this.canEndTripEarlier = canEndTripEarlier;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public String getJobTypeIcon() {
        return jobTypeIcon;
    }

    public void setJobTypeIcon(String jobTypeIcon) {
        this.jobTypeIcon = jobTypeIcon;
    }

    public String getJobTypeName() {
        return jobTypeName;
    }

    public void setJobTypeName(String jobTypeName) {
        this.jobTypeName = jobTypeName;
    }

    public Integer getVehicleTypeId() {
        return vehicleTypeId;
    }

    public void setVehicleTypeId(Integer vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }

    public String getVehicleTypeName() {
        return vehicleTypeName;
    }

    public void setVehicleTypeName(String vehicleTypeName) {
        this.vehicleTypeName = vehicleTypeName;
    }

    public String getAssignedDriverNo() {
        return assignedDriverNo;
    }

    public void setAssignedDriverNo(String assignedDriverNo) {
        this.assignedDriverNo = assignedDriverNo;
    }

    /**
     * Primitive, so an unpaid trip reads as 0.0; zero and never-set cannot be told apart.
     */
    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public double getPaidFee() {
        return paidFee;
    }

    public void setPaidFee(double paidFee) {
        this.paidFee = paidFee;
    }

    public boolean isPaidViaSystem() {
        return paidViaSystem;
    }

    public void setPaidViaSystem(boolean paidViaSystem) {
        this.paidViaSystem = paidViaSystem;
    }

    public String getPaidByCC_Last4() {
        return paidByCC_Last4;
    }

    public void setPaidByCC_Last4(String paidByCC_Last4) {
        this.paidByCC_Last4 = paidByCC_Last4;
    }

    public String getTryAssign_ViewType() {
        return tryAssign_ViewType;
    }

    public void setTryAssign_ViewType(String tryAssign_ViewType) {
        this.tryAssign_ViewType = tryAssign_ViewType;
    }

    public Integer getTryAssign_TimeoutSeconds() {
        return tryAssign_TimeoutSeconds;
    }

    public void setTryAssign_TimeoutSeconds(Integer tryAssign_TimeoutSeconds) {
        this.tryAssign_TimeoutSeconds = tryAssign_TimeoutSeconds;
    }

    public Long getColor() {
        return color;
    }

    public void setColor(Long color) {
        this.color = color;
    }

    public Long getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(Long selectedColor) {
        this.selectedColor = selectedColor;
    }

    public String getInfoText() {
        return infoText;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public Long getInfoColor() {
        return infoColor;
    }

    public void setInfoColor(Long infoColor) {
        this.infoColor = infoColor;
    }

    /**
     * Read by canServerAssignToDrivers. It defaults to 0 when a trip is created without a status.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Changing the status can flip canServerAssignToDrivers only when none of the app close,
     * cancel or negative-leave markers is set.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Read by isCashPayment; a null return means the trip counts as cash.
     */
    public Integer getCarType() {
        return carType;
    }

    /**
     * Passing null or any value other than CarTypes.CREDIT_CARD makes isCashPayment return true.
     */
    public void setCarType(Integer carType) {
        this.carType = carType;
    }

    public Double getRateByPassenger() {
        return rateByPassenger;
    }

    public void setRateByPassenger(Double rateByPassenger) {
        this.rateByPassenger = rateByPassenger;
    }

    public String getCommentByPassenger() {
        return commentByPassenger;
    }

    public void setCommentByPassenger(String commentByPassenger) {
        this.commentByPassenger = commentByPassenger;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    /**
     * Returns the linked DriverDetails, or null when no driver has been linked.
     */
    public DriverDetails getApp_Driver() {
        return app_Driver;
    }

    public void setApp_Driver(DriverDetails app_Driver) {
        this.app_Driver = app_Driver;
    }

    public boolean isApp_Cancelled() {
        return app_Cancelled;
    }

    /**
     * Setting true makes the trip reassignable by the server; setting false lets the status and
     * the other markers decide again.
     */
    public void setApp_Cancelled(boolean app_Cancelled) {
        this.app_Cancelled = app_Cancelled;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getPassengerPhone() {
        return passengerPhone;
    }

    public void setPassengerPhone(String passengerPhone) {
        this.passengerPhone = passengerPhone;
    }

    public String getPassengerAvatar() {
        return passengerAvatar;
    }

    public void setPassengerAvatar(String passengerAvatar) {
        this.passengerAvatar = passengerAvatar;
    }

    public Long getApp_ReceivedAt() {
        return app_ReceivedAt;
    }

    public void setApp_ReceivedAt(Long app_ReceivedAt) {
        this.app_ReceivedAt = app_ReceivedAt;
    }

    public Double getApp_ReceivedLat() {
        return app_ReceivedLat;
    }

    public void setApp_ReceivedLat(Double app_ReceivedLat) {
        this.app_ReceivedLat = app_ReceivedLat;
    }

    public Double getApp_ReceivedLon() {
        return app_ReceivedLon;
    }

    public void setApp_ReceivedLon(Double app_ReceivedLon) {
        this.app_ReceivedLon = app_ReceivedLon;
    }

    public Long getApp_AtPickupAt() {
        return app_AtPickupAt;
    }

    public void setApp_AtPickupAt(Long app_AtPickupAt) {
        this.app_AtPickupAt = app_AtPickupAt;
    }

    public Double getApp_AtPickupLat() {
        return app_AtPickupLat;
    }

    public void setApp_AtPickupLat(Double app_AtPickupLat) {
        this.app_AtPickupLat = app_AtPickupLat;
    }

    public Double getApp_AtPickupLon() {
        return app_AtPickupLon;
    }

    public void setApp_AtPickupLon(Double app_AtPickupLon) {
        this.app_AtPickupLon = app_AtPickupLon;
    }

    public Long getApp_PickupAt() {
        return app_PickupAt;
    }

    public void setApp_PickupAt(Long app_PickupAt) {
        this.app_PickupAt = app_PickupAt;
    }

    public Double getApp_PickupLat() {
        return app_PickupLat;
    }

    public void setApp_PickupLat(Double app_PickupLat) {
        this.app_PickupLat = app_PickupLat;
    }

    public Double getApp_PickupLon() {
        return app_PickupLon;
    }

    public void setApp_PickupLon(Double app_PickupLon) {
        this.app_PickupLon = app_PickupLon;
    }

    public Long getApp_NegativeLeaveAt() {
        return app_NegativeLeaveAt;
    }

    /**
     * Any non-null time makes canServerAssignToDrivers return true, and clearing it to null
     * removes that effect.
     */
    public void setApp_NegativeLeaveAt(Long app_NegativeLeaveAt) {
        this.app_NegativeLeaveAt = app_NegativeLeaveAt;
    }

    public Double getApp_NegativeLeaveLat() {
        return app_NegativeLeaveLat;
    }

    public void setApp_NegativeLeaveLat(Double app_NegativeLeaveLat) {
        this.app_NegativeLeaveLat = app_NegativeLeaveLat;
    }

    public Double getApp_NegativeLeaveLon() {
        return app_NegativeLeaveLon;
    }

    public void setApp_NegativeLeaveLon(Double app_NegativeLeaveLon) {
        this.app_NegativeLeaveLon = app_NegativeLeaveLon;
    }

    public String getApp_NotifyKey() {
        return app_NotifyKey;
    }

    public void setApp_NotifyKey(String app_NotifyKey) {
        this.app_NotifyKey = app_NotifyKey;
    }

    /**
     * Primitive flag, so a trip never marked reads false. Its reason is stored separately in
     * app_TryingConfirmAssignReason.
     */
    public boolean isApp_TryingConfirmAssign() {
        return app_TryingConfirmAssign;
    }

    public void setApp_TryingConfirmAssign(boolean app_TryingConfirmAssign) {
        this.app_TryingConfirmAssign = app_TryingConfirmAssign;
    }

    public String getApp_TryingConfirmAssignReason() {
        return app_TryingConfirmAssignReason;
    }

    public void setApp_TryingConfirmAssignReason(String app_TryingConfirmAssignReason) {
        this.app_TryingConfirmAssignReason = app_TryingConfirmAssignReason;
    }

    public Long getApp_EndTripAt() {
        return app_EndTripAt;
    }

    public void setApp_EndTripAt(Long app_EndTripAt) {
        this.app_EndTripAt = app_EndTripAt;
    }

    public Double getApp_EndTripLat() {
        return app_EndTripLat;
    }

    public void setApp_EndTripLat(Double app_EndTripLat) {
        this.app_EndTripLat = app_EndTripLat;
    }

    public Double getApp_EndTripLon() {
        return app_EndTripLon;
    }

    public void setApp_EndTripLon(Double app_EndTripLon) {
        this.app_EndTripLon = app_EndTripLon;
    }

    public Long getApp_ClosedCompleteScreenAt() {
        return app_ClosedCompleteScreenAt;
    }

    public void setApp_ClosedCompleteScreenAt(Long app_ClosedCompleteScreenAt) {
        this.app_ClosedCompleteScreenAt = app_ClosedCompleteScreenAt;
    }

    public Double getApp_ClosedCompleteScreenLat() {
        return app_ClosedCompleteScreenLat;
    }

    public void setApp_ClosedCompleteScreenLat(Double app_ClosedCompleteScreenLat) {
        this.app_ClosedCompleteScreenLat = app_ClosedCompleteScreenLat;
    }

    public Double getApp_ClosedCompleteScreenLon() {
        return app_ClosedCompleteScreenLon;
    }

    public void setApp_ClosedCompleteScreenLon(Double app_ClosedCompleteScreenLon) {
        this.app_ClosedCompleteScreenLon = app_ClosedCompleteScreenLon;
    }

    public Long getApp_ClosedTrackingPaymentsScreenAt() {
        return app_ClosedTrackingPaymentsScreenAt;
    }

    public void setApp_ClosedTrackingPaymentsScreenAt(Long app_ClosedTrackingPaymentsScreenAt) {
        this.app_ClosedTrackingPaymentsScreenAt = app_ClosedTrackingPaymentsScreenAt;
    }

    public Long getApp_ClosedAllAt() {
        return app_ClosedAllAt;
    }

    /**
     * A non-null value releases the trip in canServerAssignToDrivers; null lets the other checks
     * decide.
     */
    public void setApp_ClosedAllAt(Long app_ClosedAllAt) {
        this.app_ClosedAllAt = app_ClosedAllAt;
    }

    public Double getApp_ClosedAllLat() {
        return app_ClosedAllLat;
    }

    public void setApp_ClosedAllLat(Double app_ClosedAllLat) {
        this.app_ClosedAllLat = app_ClosedAllLat;
    }

    public Double getApp_ClosedAllLon() {
        return app_ClosedAllLon;
    }

    public void setApp_ClosedAllLon(Double app_ClosedAllLon) {
        this.app_ClosedAllLon = app_ClosedAllLon;
    }

    public Double getApp_PriceByDriver() {
        return app_PriceByDriver;
    }

    public void setApp_PriceByDriver(Double app_PriceByDriver) {
        this.app_PriceByDriver = app_PriceByDriver;
    }

    public String getApp_CommentByDriver() {
        return app_CommentByDriver;
    }

    public void setApp_CommentByDriver(String app_CommentByDriver) {
        this.app_CommentByDriver = app_CommentByDriver;
    }

    public Double getApp_RateByDriver() {
        return app_RateByDriver;
    }

    public void setApp_RateByDriver(Double app_RateByDriver) {
        this.app_RateByDriver = app_RateByDriver;
    }

    public Double getApp_MilesToPickup() {
        return app_MilesToPickup;
    }

    public void setApp_MilesToPickup(Double app_MilesToPickup) {
        this.app_MilesToPickup = app_MilesToPickup;
    }

    public Double getApp_MinutesToPickup() {
        return app_MinutesToPickup;
    }

    public void setApp_MinutesToPickup(Double app_MinutesToPickup) {
        this.app_MinutesToPickup = app_MinutesToPickup;
    }

    public Double getApp_MilesToDropOff() {
        return app_MilesToDropOff;
    }

    public void setApp_MilesToDropOff(Double app_MilesToDropOff) {
        this.app_MilesToDropOff = app_MilesToDropOff;
    }

    public Double getApp_MinutesToDropOff() {
        return app_MinutesToDropOff;
    }

    public void setApp_MinutesToDropOff(Double app_MinutesToDropOff) {
        this.app_MinutesToDropOff = app_MinutesToDropOff;
    }

    public String getApp_MinutesToDropOffCalculatedBy() {
        return app_MinutesToDropOffCalculatedBy;
    }

    public void setApp_MinutesToDropOffCalculatedBy(String app_MinutesToDropOffCalculatedBy) {
        this.app_MinutesToDropOffCalculatedBy = app_MinutesToDropOffCalculatedBy;
    }

    public Long getApp_LastActiveAt() {
        return app_LastActiveAt;
    }

    public void setApp_LastActiveAt(Long app_LastActiveAt) {
        this.app_LastActiveAt = app_LastActiveAt;
    }

    /**
     * Primitive, so trips never given a priority all share 0.0 and sit together wherever the
     * sorted list places that value.
     */
    public double getApp_displayPriority() {
        return app_displayPriority;
    }

    public void setApp_displayPriority(double app_displayPriority) {
        this.app_displayPriority = app_displayPriority;
    }

    /**
     * Only records a time; no method in this class reads it or removes the row.
     */
    public Long getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public Long getApp_openedMoreDetailsAt() {
        return app_openedMoreDetailsAt;
    }

    public void setApp_openedMoreDetailsAt(Long app_openedMoreDetailsAt) {
        this.app_openedMoreDetailsAt = app_openedMoreDetailsAt;
    }

    /**
     * Accessor names drop the "is" prefix of the field isVns, as isSigned's accessors do.
     */
    public boolean isVns() {
        return isVns;
    }

    public void setVns(boolean vns) {
        isVns = vns;
    }

    public Double getCheckNearPickupMin() {
        return checkNearPickupMin;
    }

    public void setCheckNearPickupMin(Double checkNearPickupMin) {
        this.checkNearPickupMin = checkNearPickupMin;
    }

    /**
     * Boxed like checkNearPickupMin, so it returns null until a value is set.
     */
    public Double getCheckNearDropOffMin() {
        return checkNearDropOffMin;
    }

    public void setCheckNearDropOffMin(Double checkNearDropOffMin) {
        this.checkNearDropOffMin = checkNearDropOffMin;
    }
}
