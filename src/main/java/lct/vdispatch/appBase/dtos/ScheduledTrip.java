/*
 * Holds one scheduled trip as a Realm-stored record keyed by a string id: pickup and drop-off
 * addresses with optional coordinates, a departure time, accepted and deleted flags, an optional
 * will-accept confirmation, a minute count and a link to a DriverDetails record. Each field has a
 * plain getter and setter. The boxed types let a value stay null, while the two primitive flags
 * start as false.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * This class represents a scheduled trip for driver
 */

public class ScheduledTrip extends RealmObject {

    /**
     * Realm primary key, so two ScheduledTrip records cannot share the same id.
     */
    @PrimaryKey
    private String id;

    private String fromAddress;

    /**
     * Boxed Double, so a missing coordinate reads as null rather than 0.
     */
    private Double fromLat;

    private Double fromLon;

    private String toAddress;

    private Double toLat;

    private Double toLon;

    /**
     * Nullable Long; this class applies no unit or range to it.
     */
    private Long departureTime;

    /**
     * Primitive flags default to false on a new record and cannot be null.
     */
    private boolean accepted;

    private boolean deleted;

    /**
     * Boxed, so besides true and false it can hold null as a third state.
     */
    private Boolean confirmWillAccept;

    /**
     * Realm link to a driver record; null when no driver is set.
     */
    private DriverDetails app_Driver;

    private Integer allowGoMinutes;

    /**
     * Public no-argument constructor, which Realm needs to create managed instances.
     */
    public ScheduledTrip() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public Long getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Long departureTime) {
        this.departureTime = departureTime;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean getConfirmWillAccept() {
        return confirmWillAccept;
    }

    public void setConfirmWillAccept(Boolean confirmWillAccept) {
        this.confirmWillAccept = confirmWillAccept;
    }

    public DriverDetails getApp_Driver() {
        return app_Driver;
    }

    public void setApp_Driver(DriverDetails app_Driver) {
        this.app_Driver = app_Driver;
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

    public Integer getAllowGoMinutes() {
        return allowGoMinutes;
    }

    public void setAllowGoMinutes(Integer allowGoMinutes) {
        this.allowGoMinutes = allowGoMinutes;
    }

}
