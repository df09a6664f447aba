/*
 * A signal with no payload for a font size setting change; the private constructor leaves one
 * shared instance.
 */
package lct.vdispatch.appBase.messages;

public class FontSizeSettingChangedMessage {

    public static final FontSizeSettingChangedMessage instance = new FontSizeSettingChangedMessage();

    private FontSizeSettingChangedMessage() {
    }

}
