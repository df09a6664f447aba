/*
 * A signal with no payload for a location permission change, with a shared instance.
 */
package lct.vdispatch.appBase.messages;

public class LocationPermissionChangedMessage {

    public static final LocationPermissionChangedMessage instance = new LocationPermissionChangedMessage();
}
