package lct.vdispatch.appBase.dtos;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm object identifying a message by its id, with its send and expiry times.
 */
public class MessageObjectDto extends RealmObject {

    //#region :: Properties

    /**
     * Message identifier
     */
    @PrimaryKey
    private String id;

    /**
     * Time the message was sent
     */
    private long sentAt;

    /**
     * Time the message expires
     */
    private long expireAt;
    //endregion

    public MessageObjectDto() {
    }

    //#region :: Getter & Setter

    public String getId() {
        return id;
    }

    /**
     * Primary key: set it before storing. A stored object's id cannot be changed afterwards.
     */
    public void setId(String id) {
        this.id = id;
    }

    public long getSentAt() {
        return sentAt;
    }

    public void setSentAt(long sentAt) {
        this.sentAt = sentAt;
    }

    /**
     * Primitive long, so an unset expiry reads 0 rather than null.
     */
    public long getExpireAt() {
        return expireAt;
    }

    public void setExpireAt(long expireAt) {
        this.expireAt = expireAt;
    }
    //endregion
}
