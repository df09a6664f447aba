/*
 * Realm-stored key/value entry in which the string key is the primary key, so a key maps to at
 * most one stored value along with its updatedAt number.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Cache extends RealmObject {
    @PrimaryKey
    private String key;
    private String value;
    private long updatedAt;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
