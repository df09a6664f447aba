/*
 * Holds a driver's configuration and session state as one Realm record, keyed by the unit id in
 * the primary-key field. Most accessors read or write a single field directly, with no checks.
 * setRoute0 is the only setter that changes its input: it stores the value in upper case. Boxed
 * fields (Integer, Boolean, Double) stay null until they are set, while primitive fields read 0 or
 * false on a new object. The public no-argument constructor is there because Realm needs one to
 * create instances itself.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Contains driver config information.
 */
public class DriverDetails extends RealmObject {

    //#region :: Properties

    /**
     * Unit identifier, used as Primary key in realm
     */
    @PrimaryKey
    private long id;

    /**
     * Unit number
     */
    private String unitNumber;

    /**
     * Unit tlc
     */
    private String tlc;

    /**
     * Unit name
     */
    private String name;

    /**
     * Stored exactly as given, with no format check, and null until setPhone is called.
     */
    private String phone;

    /**
     * Kept as an opaque string; nothing in this class parses or checks it.
     */
    private String subSystemID;

    /**
     * Token of current center
     */
    private String centerToken;

    /**
     * Server version
     */
    private int serverVersion;

    /**
     * Interval to send location to server, in seconds
     */
    private Integer updateLocationSeconds;

    /**
     * Distance threshold to send location to server, in meters
     */
    private Integer updateLocationThresholdMeters;

    /**
     * A boxed Integer, so "never set" (null) and an explicit 0 are different values; a caller that
     * unboxes it to int while it is null throws NullPointerException.
     */
    private Integer canDeleteTripsAfterHours;

    /**
     * A boxed Boolean, so it has three states: null, true and false. Callers must handle null
     * before using it as a condition.
     */
    private Boolean changePriceDisabled;

    /**
     * This field keeps its "is" prefix, but its accessors below are named getSupportPsgApp2016 and
     * setSupportPsgApp2016, without that prefix.
     */
    private Boolean isSupportPsgApp2016;

    private String broadcastItemStyle;

    private Boolean canAutoSignIn;

    private Boolean canRate;

    /**
     * A nullable Double: null means no value was set, which differs from an explicit 0.0.
     */
    private Double minTripPrice;

    private Integer canEndJobMinutes;

    private Integer callAssignedTimeoutSeconds;

    /**
     * A nullable Double like minTripPrice, so callers must check for null before doing arithmetic
     * with it.
     */
    private Double milesPerHours;

    /**
     * Stored as an opaque string with no check on its content.
     */
    private String avatar;

    /**
     * Current trip
     */
    private Trip app_CurrentTrip;

    /**
     * A boxed Integer that stays null until set, unlike the primitive int fields in this class
     * that start at 0.
     */
    private Integer autoSeconds;

    /**
     * Id of the most recent trip
     */
    private String app_LastTripId;

    /**
     * Session id received when user signs in
     */
    private String companySessionId;

    /**
     * Token of current company
     */
    private String companyToken;

    /**
     * Currency symbol, like $,etc
     */
    private String currencySymbol;

    /**
     * True to ask the driver before ending a trip
     **/
    private boolean enableAskForEndTrip;

    /**
     * Unit license plate
     */
    private String plate;

    /**
     * Unit support phone
     */
    private String supportPhone;

    /**
     * Company format
     */
    private String companyFormat;

    /**
     * A primitive int, so it can never be null and reads 0 on a new object until
     * setAudioRecorderStopDelays is called.
     */
    private int audioRecorderStopDelays;

    /**
     * Last used signature value to sign in
     */
    private String signature;

    /**
     * Stored as given, with no case change, unlike route0.
     */
    private String baseLic;

    /**
     * Indicates whether driver is signed in to server
     */
    private boolean app_SignedIn;

    /**
     * True when app can perform a re-sign operation
     */
    private boolean app_CanReSign;

    /**
     * Code used for a re-sign operation
     */
    private String app_ReSignCode;

    /**
     * Maximum active permitted trips
     */
    private Integer maxActiveTrips;

    /**
     * Address of the company center
     */
    private String centerAddress;

    /**
     * True to show confirm will accept VNS dialog
     */
    private boolean showConfirmWillAcceptVns;

    /**
     * Stored as an opaque string; nothing here checks it against a fixed set of values.
     */
    private String baseFeeType;

    /**
     * A nullable Double: null and 0.0 are distinct, so callers must check for null before using
     * it.
     */
    private Double amount;

    /**
     * Only route0 is upper-cased on write (see setRoute0); the other route fields are stored
     * exactly as given.
     */
    private String route0;

    private String route1;

    /**
     * The route fields use mixed types (String, Boolean, Integer), so each one needs its own null
     * handling.
     */
    private Boolean route10;

    private Integer route11;

    private String route2;

    /**
     * Its getter isMustCompleteTripsBeforeLogout returns the boxed Boolean. A caller that writes
     * "if (d.isMustCompleteTripsBeforeLogout())" throws NullPointerException while the field is
     * null.
     */
    private Boolean isMustCompleteTripsBeforeLogout;

    private Boolean allowNoShow;

    /**
     * Stored as given, with no check on its content.
     */
    private String initialTab;

    private Boolean allowCalculatePrice;

    /**
     * A nullable Double, null until setWorkAmt is called.
     */
    private Double workAmt;
    //endregion

    public DriverDetails() {
    }

    //#region :: Getters & Setters

    public long getId() { return id; }

    /**
     * Because id is the primary key, Realm does not allow two stored DriverDetails with the same
     * id, so each unit maps to at most one record.
     */
    public void setId(long id) { this.id = id; }

    public String getUnitNumber() { return unitNumber; }

    public void setUnitNumber(String unitNumber) { this.unitNumber = unitNumber; }

    public String getTlc() { return tlc; }

    public void setTlc(String tlc) { this.tlc = tlc; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getSubSystemID() { return subSystemID; }

    public void setSubSystemID(String subSystemID) { this.subSystemID = subSystemID; }

    public String getCenterToken() { return centerToken; }

    public void setCenterToken(String centerToken) { this.centerToken = centerToken; }

    /**
     * Returns 0 on a new object, since the field is a primitive int.
     */
    public int getServerVersion() { return serverVersion; }

    public void setServerVersion(int serverVersion) { this.serverVersion = serverVersion; }

    /**
     * Returns null when the interval was never set, so callers must check for null before unboxing
     * it to an int.
     */
    public Integer getUpdateLocationSeconds() { return updateLocationSeconds; }

    public void setUpdateLocationSeconds(Integer updateLocationSeconds) { this.updateLocationSeconds = updateLocationSeconds; }

    public Integer getUpdateLocationThresholdMeters() { return updateLocationThresholdMeters; }

    /**
     * Accepts null, which returns the threshold to the unset state.
     */
    public void setUpdateLocationThresholdMeters(Integer updateLocationThresholdMeters) {
        this.updateLocationThresholdMeters = updateLocationThresholdMeters;
    }

    public Integer getCanDeleteTripsAfterHours() { return canDeleteTripsAfterHours; }

    public void setCanDeleteTripsAfterHours(Integer canDeleteTripsAfterHours) { this.canDeleteTripsAfterHours = canDeleteTripsAfterHours; }

    public Boolean getChangePriceDisabled() { return changePriceDisabled; }

    public void setChangePriceDisabled(Boolean changePriceDisabled) {
        this.changePriceDisabled = changePriceDisabled;
    }

    /**
     * Reads the isSupportPsgApp2016 field directly, so it returns null until a value has been set.
     */
    public Boolean getSupportPsgApp2016() {
        return isSupportPsgApp2016;
    }

    public void setSupportPsgApp2016(Boolean supportPsgApp2016) {
        isSupportPsgApp2016 = supportPsgApp2016;
    }

    public String getBroadcastItemStyle() { return broadcastItemStyle; }

    public void setBroadcastItemStyle(String broadcastItemStyle) { this.broadcastItemStyle = broadcastItemStyle; }

    public Boolean getCanAutoSignIn() { return canAutoSignIn; }

    public void setCanAutoSignIn(Boolean canAutoSignIn) { this.canAutoSignIn = canAutoSignIn; }

    public Boolean getCanRate() {
        return canRate;
    }

    public void setCanRate(Boolean canRate) {
        this.canRate = canRate;
    }

    public Double getMinTripPrice() {
        return minTripPrice;
    }

    public void setMinTripPrice(Double minTripPrice) {
        this.minTripPrice = minTripPrice;
    }

    public Integer getCanEndJobMinutes() {
        return canEndJobMinutes;
    }

    public void setCanEndJobMinutes(Integer canEndJobMinutes) {
        this.canEndJobMinutes = canEndJobMinutes;
    }

    public Integer getCallAssignedTimeoutSeconds() {
        return callAssignedTimeoutSeconds;
    }

    public void setCallAssignedTimeoutSeconds(Integer callAssignedTimeoutSeconds) {
        this.callAssignedTimeoutSeconds = callAssignedTimeoutSeconds;
    }

    public Double getMilesPerHours() {
        return milesPerHours;
    }

    public void setMilesPerHours(Double milesPerHours) {
        this.milesPerHours = milesPerHours;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Returns the linked Trip object, or null when no trip has been linked.
     */
    public Trip getApp_CurrentTrip() {
        return app_CurrentTrip;
    }

    /**
     * Passing null clears the link to the current trip.
     */
    public void setApp_CurrentTrip(Trip app_CurrentTrip) {
        this.app_CurrentTrip = app_CurrentTrip;
    }

    public Integer getAutoSeconds() {
        return autoSeconds;
    }

    public void setAutoSeconds(Integer autoSeconds) {
        this.autoSeconds = autoSeconds;
    }

    public String getApp_LastTripId() { return app_LastTripId; }

    public void setApp_LastTripId(String app_LastTripId) {
        this.app_LastTripId = app_LastTripId;
    }

    public String getCompanySessionId() { return companySessionId; }

    public void setCompanySessionId(String companySessionId) { this.companySessionId = companySessionId; }

    public String getCompanyToken() {
        return companyToken;
    }

    public void setCompanyToken(String companyToken) {
        this.companyToken = companyToken;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    /**
     * Returns false on a new object, since the field is a primitive boolean.
     */
    public boolean isEnableAskForEndTrip() {
        return enableAskForEndTrip;
    }

    public void setEnableAskForEndTrip(boolean enableAskForEndTrip) {
        this.enableAskForEndTrip = enableAskForEndTrip;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getSupportPhone() {
        return supportPhone;
    }

    public void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }

    public String getCompanyFormat() {
        return companyFormat;
    }

    public void setCompanyFormat(String companyFormat) {
        this.companyFormat = companyFormat;
    }

    public int getAudioRecorderStopDelays() {
        return audioRecorderStopDelays;
    }

    public void setAudioRecorderStopDelays(int audioRecorderStopDelays) {
        this.audioRecorderStopDelays = audioRecorderStopDelays;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getBaseLic() {
        return baseLic;
    }

    public void setBaseLic(String baseLic) {
        this.baseLic = baseLic;
    }

    /**
     * Returns false until setApp_SignedIn(true) is called.
     */
    public boolean isApp_SignedIn() {
        return app_SignedIn;
    }

    public void setApp_SignedIn(boolean app_SignedIn) {
        this.app_SignedIn = app_SignedIn;
    }

    public boolean isApp_CanReSign() {
        return app_CanReSign;
    }

    public void setApp_CanReSign(boolean app_CanReSign) {
        this.app_CanReSign = app_CanReSign;
    }

    public String getApp_ReSignCode() {
        return app_ReSignCode;
    }

    public void setApp_ReSignCode(String app_ReSignCode) {
        this.app_ReSignCode = app_ReSignCode;
    }

    /**
     * Returns a boxed Integer that may be null, so callers must check it before comparing it with
     * a count of trips.
     */
    public Integer getMaxActiveTrips() { return maxActiveTrips; }

    public void setMaxActiveTrips(Integer maxActiveTrips) {
        this.maxActiveTrips = maxActiveTrips;
    }

    public String getCenterAddress() {
        return centerAddress;
    }

    public void setCenterAddress(String centerAddress) {
        this.centerAddress = centerAddress;
    }

    public boolean isShowConfirmWillAcceptVns() {
        return showConfirmWillAcceptVns;
    }

    public void setShowConfirmWillAcceptVns(boolean showConfirmWillAcceptVns) {
        this.showConfirmWillAcceptVns = showConfirmWillAcceptVns;
    }

    public String getBaseFeeType() {
        return baseFeeType;
    }

    public void setBaseFeeType(String baseFeeType) {
        this.baseFeeType = baseFeeType;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getRoute0() {
        return route0;
    }

    /**
     * Set route0, stored in upper case.
     *
     * @param route0 - route value, may be null
     */
    public void setRoute0(String route0) {
        // The check lets null through unchanged, so setRoute0(null) clears the field instead of
        // calling toUpperCase on null, which would throw NullPointerException.
        if (route0 != null) {
            // Uses the default locale's case rules. For example, "ab-12" is stored as "AB-12", and
            // digits and symbols are left unchanged.
            route0 = route0.toUpperCase();
        }
        // Stores either the upper-cased value or null, so getRoute0 never returns lower-case
        // letters that this setter has changed.
        this.route0 = route0;
    }

    public String getRoute1() {
        return route1;
    }

    public void setRoute1(String route1) {
        this.route1 = route1;
    }

    public String getRoute2() {
        return route2;
    }

    public void setRoute2(String route2) {
        this.route2 = route2;
    }

    public Boolean getRoute10() {
        return route10;
    }

    public void setRoute10(Boolean route10) {
        this.route10 = route10;
    }

    public Integer getRoute11() {
        return route11;
    }

    public void setRoute11(Integer route11) {
        this.route11 = route11;
    }

    /**
     * Returns the boxed Boolean as is, which can be null, even though the "is" prefix suggests a
     * primitive boolean.
     */
    public Boolean isMustCompleteTripsBeforeLogout() {
        return isMustCompleteTripsBeforeLogout;
    }

    public void setMustCompleteTripsBeforeLogout(Boolean isMustCompleteTripsBeforeLogout) {
        this.isMustCompleteTripsBeforeLogout = isMustCompleteTripsBeforeLogout;
    }

    /**
     * Returns null when the field was never set; callers must check for null before treating the
     * result as true or false.
     */
    public Boolean isAllowNoShow() {
        return allowNoShow;
    }

    public void setAllowNoShow(Boolean allowNoShow) {
        this.allowNoShow = allowNoShow;
    }

    public String getInitialTab() {
        return initialTab;
    }

    public void setInitialTab(String initialTab) {
        this.initialTab = initialTab;
    }

    /**
     * Returns a nullable Boolean, so a caller must choose what a missing value means before using
     * it.
     */
    public Boolean getAllowCalculatePrice() {
        return allowCalculatePrice;
    }

    public void setAllowCalculatePrice(Boolean allowCalculatePrice) {
        this.allowCalculatePrice = allowCalculatePrice;
    }

    public Double getWorkAmt() {
        return workAmt;
    }

    /**
     * Accepts null, which returns workAmt to the unset state.
     */
    public void setWorkAmt(Double workAmt) {
        this.workAmt = workAmt;
    }
    //endregion
}
